/*
 * Declares the operations on engines: reading running state, run times per server and per-engine
 * history, starting and stopping an engine by id, and setting its frequency. It also renders
 * status text, sends mail and Slack notices, and maps an engine id to a name.
 */
package com.evberex.communicationsuite.repositories.interfaces.engine;

import com.evberex.communicationsuite.models.entities.Engine.EngineInfoEntity;
import com.evberex.communicationsuite.models.entities.Engine.EngineRunTimeEntity;
import com.evberex.communicationsuite.models.entities.Engine.EngineRunningEntity;
import com.evberex.communicationsuite.models.entities.Engine.EngineSchedulerEntity;

import java.util.List;
import java.util.ResourceBundle;

public interface IEngineRepository {

    List<EngineRunningEntity> getEngineRunningData();

    List<EngineRunTimeEntity> getEngineRunTimeByServer(String server);

    List<EngineRunTimeEntity> getEngineHistory(Integer id);

    void engineStart(Integer engineID);

    void engineStop(Integer engineID);

    /**
     * The frequency comes first and the engine id second, the reverse of engineStart and
     * engineStop, which take only the id.
     */
    void setFrequency(int frequency, int engineID);

    /**
     * The text is built from the ResourceBundle passed in, so the caller's choice of bundle sets
     * the language of the result.
     */
    String statusToString(int engineIsRunning, ResourceBundle rb);

    void sendMailAndSlack(EngineSchedulerEntity engine, String msg, int type);

    List<EngineInfoEntity> getEnginesInfo();

    String convertEngineIdToName(int id);
}
