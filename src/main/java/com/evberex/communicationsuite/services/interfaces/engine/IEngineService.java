/*
 * Declares engine operations: three queries that return an EngineResponse for a user, and void
 * start and stop commands keyed by an engine id.
 */
package com.evberex.communicationsuite.services.interfaces.engine;

import com.evberex.communicationsuite.models.settings.responses.engine.EngineResponse;
import com.evberex.communicationsuite.models.users.User;

public interface IEngineService {
    EngineResponse getEngineRunningData(User user, String language);

    EngineResponse getEngineRunTimeByServer(User user, String servername, String lang);

    EngineResponse getEngineHistory(User user, String language, Integer draw);

    public void engineStart(Integer engineId);

    public void engineStop(Integer engineId);
}
