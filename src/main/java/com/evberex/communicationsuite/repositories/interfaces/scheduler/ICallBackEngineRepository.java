/*
 * Declares three operations: a Boolean check, a fetch of Properties rows, and a run that accepts a
 * list of exactly that type.
 */
package com.evberex.communicationsuite.repositories.interfaces.scheduler;

import com.evberex.communicationsuite.models.settings.Properties;

import java.util.List;

public interface ICallBackEngineRepository {
    Boolean isItNecessaryToRunAggregations();

    List<Properties> fetchActiveAggWorks();

    void runNecessaryAggregations(List<Properties> aggQueries);
}
