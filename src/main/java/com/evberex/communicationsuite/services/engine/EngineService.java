/*
 * Serves the admin views and controls for background engines: the current status of each engine,
 * run-time records for one server, the run history of one engine, and start and stop commands.
 * Every method first loads the caller's permission row for a page and throws AuthorizedException
 * unless the relevant flag reaches the ADMINISTRATOR ordinal. The three read methods check the
 * read flag on the page id passed in, while start and stop check the write flag on "engine.list"
 * for the user held by ContextManager. Read results are lists of string-keyed maps.
 */
package com.evberex.communicationsuite.services.engine;

import com.evberex.communicationsuite.enums.PermissionTypeEnums;
import com.evberex.communicationsuite.exceptions.services.AuthorizedException;
import com.evberex.communicationsuite.models.entities.Engine.EngineRunTimeEntity;
import com.evberex.communicationsuite.models.entities.Engine.EngineRunningEntity;
import com.evberex.communicationsuite.models.entities.permissions.PermissionEntity;
import com.evberex.communicationsuite.models.settings.responses.engine.EngineResponse;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.repositories.interfaces.IPermissionsRepository;
import com.evberex.communicationsuite.repositories.interfaces.engine.IEngineRepository;
import com.evberex.communicationsuite.services.interfaces.engine.IEngineService;
import com.evberex.communicationsuite.utilities.Constants;
import com.evberex.communicationsuite.utilities.HeaderUtility;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

@Service
public class EngineService implements IEngineService {

    /**
     * Injected once through the constructor; the class keeps no other state.
     */
    private HeaderUtility headerUtility;
    private IEngineRepository engineRepository;
    private IPermissionsRepository permissionsRepository;

    /**
     * Builds one map per engine. The repository turns the status into localized text using the
     * user's bundle, while status_id keeps the raw status value.
     */
    @Override
    public EngineResponse getEngineRunningData(User user, String pageId) {
        EngineResponse response = new EngineResponse();
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        HashMap<String, Object> entity;

        // The check below runs before any engine query, so a refused caller causes no engine data
        // to be read.
        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        // Compared against the enum's ordinal position, so any read level below ADMINISTRATOR's
        // ordinal is refused.
        if (permissionEntity.getReadF() < PermissionTypeEnums.ADMINISTRATOR.ordinal()) {
            throw new AuthorizedException();
        }

        List<EngineRunningEntity> engineRunningData = engineRepository.getEngineRunningData();
        for (EngineRunningEntity engineRunningEntity : engineRunningData) {
            entity = new HashMap<>();
            entity.put("status", engineRepository.statusToString(engineRunningEntity.getStatus(), bundle));
            entity.put("service", engineRepository.convertEngineIdToName(engineRunningEntity.getEngineId()));
            entity.put("last_run_time", engineRunningEntity.getStartDateTime());
            entity.put("successful_run_time", engineRunningEntity.getSuccessDateTime());
            entity.put("server", engineRunningEntity.getServer());
            // Frequency and engine id are sent as strings, while the timestamps are sent as the
            // entity returns them.
            entity.put("run_interval", engineRunningEntity.getFrequency().toString());
            entity.put("engine_id", engineRunningEntity.getEngineId().toString());
            entity.put("status_id", engineRunningEntity.getStatus());
            data.add(entity);
        }

        final ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.ENGINE_RUNNING_TABLE_NAME, bundle);

        response.setData(data);
        response.setHeaders(headers);

        return response;
    }

    @Override
    public EngineResponse getEngineRunTimeByServer(User user, String pageId, String server) {
        EngineResponse response = new EngineResponse();
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        HashMap<String, Object> entity;

        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);
        ResourceBundle bundle = ResourceBundle.getBundle("messages", new Locale(user.getLocale()));

        if (permissionEntity.getReadF() < PermissionTypeEnums.ADMINISTRATOR.ordinal()) {
            throw new AuthorizedException();
        }

        List<EngineRunTimeEntity> engineRunningData = engineRepository.getEngineRunTimeByServer(server);
        for (EngineRunTimeEntity engineRunningEntity : engineRunningData) {
            entity = new HashMap<>();
            entity.put("engine_name", engineRepository.convertEngineIdToName(engineRunningEntity.getType1()));
            entity.put("engine_detail", engineRunningEntity.getType2().toString());
            entity.put("last_run_time", engineRunningEntity.getDateTime());
            entity.put("execution_duration", engineRunningEntity.getExecutionDuration().toString());
            entity.put("server", engineRunningEntity.getServer());
            entity.put("id", engineRunningEntity.getId().toString());
            data.add(entity);
        }

        final ArrayList<String> headers = headerUtility.prepareHeaderNamesForNonCallListReports(Constants.Headers.ENGINE_RUN_TIME_TABLE_NAME, bundle);

        response.setData(data);
        response.setHeaders(headers);

        return response;
    }

    @Override
    public EngineResponse getEngineHistory(User user, String pageId, Integer engineId) {
        EngineResponse response = new EngineResponse();
        ArrayList<HashMap<String, Object>> data = new ArrayList<>();
        HashMap<String, Object> entity;

        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), pageId);

        if (permissionEntity.getReadF() < PermissionTypeEnums.ADMINISTRATOR.ordinal()) {
            throw new AuthorizedException();
        }

        List<EngineRunTimeEntity> engineRunningData = engineRepository.getEngineHistory(engineId);
        for (EngineRunTimeEntity engineRunningEntity : engineRunningData) {
            entity = new HashMap<>();
            entity.put("datetime", engineRunningEntity.getDateTime());
            entity.put("execution_duration", engineRunningEntity.getExecutionDuration().toString());
            // When an IP is recorded it is appended in parentheses, so server "app1" shows as
            // "app1 (<ip>)". When the IP is null it shows as plain "app1".
            entity.put("server", engineRunningEntity.getServer() + (engineRunningEntity.getIp() != null ? " (" + engineRunningEntity.getIp() + ")" : ""));
            data.add(entity);
        }

        response.setData(data);

        return response;
    }

    @Override
    public void engineStart(Integer engineId) {
        // The acting user comes from the request context rather than a parameter, and it is the
        // write flag that is checked.
        final User user = ContextManager.get().getUser();

        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "engine.list");

        if (permissionEntity.getWriteF() < PermissionTypeEnums.ADMINISTRATOR.ordinal()) {
            throw new AuthorizedException();
        }

        engineRepository.engineStart(engineId);
    }

    @Override
    public void engineStop(Integer engineId) {
        final User user = ContextManager.get().getUser();

        PermissionEntity permissionEntity = permissionsRepository.getUserPermissionByUserIdAndPageId(user.getUserId(), "engine.list");

        if (permissionEntity.getWriteF() < PermissionTypeEnums.ADMINISTRATOR.ordinal()) {
            throw new AuthorizedException();
        }

        engineRepository.engineStop(engineId);
    }

    public EngineService(final HeaderUtility headerUtility,
                         final IEngineRepository engineRepository,
                         final IPermissionsRepository permissionsRepository) {
        super();
        this.headerUtility = headerUtility;
        this.engineRepository = engineRepository;
        this.permissionsRepository = permissionsRepository;
    }
}
