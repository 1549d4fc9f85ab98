/*
 * Grants or refuses engine runs through a database query, and records each run's duration and
 * state afterwards. engineStart first checks the licence expiry with a one-month grace period. It
 * then passes the engine id, a server label with the local IP and the previous cron fire time to
 * the query. It forwards the result row to sendMailAndSlack before returning its result. Callers
 * run updateEngineRunTime and updateEngineRunning only after a positive engineStart, as
 * ReporterService does.
 */
package com.evberex.communicationsuite.scheduleds;

import com.evberex.communicationsuite.exceptions.BadRequestException;
import com.evberex.communicationsuite.models.entities.Engine.EngineSchedulerEntity;
import com.evberex.communicationsuite.repositories.interfaces.engine.IEngineRepository;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.ISchedulerRepository;
import com.evberex.communicationsuite.scheduleds.interfaces.IScheduler;
import com.evberex.communicationsuite.services.interfaces.settings.IPropertiesService;
import com.evberex.communicationsuite.utilities.EngineUtility;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.PropertyUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class Scheduler  implements IScheduler, LoggerSupport {

    private final JdbcTemplate jdbcTemplate;
    private ISchedulerRepository schedulerRepository;
    private PropertyUtil propertyUtil;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private IEngineRepository engineRepository;
    private IPropertiesService propertiesService;
    
    @Override
    public int  engineStart(int engineID) {
        // An invalid or unreadable licence returns 0 without touching the database, which callers
        // treat as a refusal.
        if(!isLicenseValid())
            return 0;

        EngineUtility engineUtility = new EngineUtility();
        getLogger().trace("Send permission for run engine");
        // The server label is the name cut by getSelectedLengthChar to length 5, followed by the
        // local IP in parentheses.
        String serverName = propertyUtil.getSelectedLengthChar(propertyUtil.getServerName(), 5) +
                " ("+engineUtility.getLocalIp()+")";
        EnginePeriod enginePeriod = new EnginePeriod();
        // The date sent to the query is the previous valid fire time of this engine's cron
        // expression, formatted as yyyy-MM-dd HH:mm:ss.
        Date time = engineUtility.getPreviousValidDate(enginePeriod.getCronById(engineID));
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strDate = dateFormat.format(time);
        String query  = schedulerRepository.getQueryWithStartDateTime();
        getLogger().trace(String.format("query = %s engine ID = %d server name = %s str date = %s", query, engineID, serverName, strDate));
        // queryForObject expects exactly one row and throws otherwise; the result, LASTDATETIME,
        // OLDSERVER and DURATION columns map onto the entity.
        EngineSchedulerEntity entity = jdbcTemplate.queryForObject( query, new Object[]{engineID , serverName , strDate}, (resultSet, rowNum) ->
            EngineSchedulerEntity
            .builder()
            .result(resultSet.getInt("result"))
            .lastDateTime(resultSet.getString("LASTDATETIME"))
            .oldServer(resultSet.getString("OLDSERVER"))
            .duration(resultSet.getInt("DURATION"))
            .build ());
            getLogger().trace(String.format("Query result = %d, last date time = %s , old server = %s, duration = %d", entity.getResult(), entity.getLastDateTime(), entity.getOldServer(), entity.getDuration()));
            // sendMailAndSlack is called whatever the result value, so it sees refused as well as
            // granted attempts.
            engineRepository.sendMailAndSlack(entity,serverName,engineID);
            return entity.getResult();
    }

    /**
     * Returns false when reading the expiry throws BadRequestException; an expiry string not in
     * yyyy-MM-dd makes LocalDate.parse throw instead. Otherwise the licence stays valid through
     * one month past expiry: an expiry on the 10th of a month is still accepted on the 10th of the
     * next month and rejected from the 11th.
     */
    private boolean isLicenseValid()
    {
        String expiryDate;
        try {
            expiryDate = propertiesService.getLicenseExpiration();
        }
        catch (BadRequestException exception){
            return false;
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        LocalDate expiry = LocalDate.parse(expiryDate, formatter);
        LocalDate today = LocalDate.now();
        return !today.isAfter(expiry.plusMonths(1));
    }

    @Override
    public void updateEngineRunTime(int type1, int type2, String startTime, long executionDuration) {
        EngineUtility engineUtility = new EngineUtility();
        // Unlike engineStart, the SERVER column gets the trimmed name alone, and the IP is stored
        // in its own column.
        String serverName = propertyUtil.getSelectedLengthChar(propertyUtil.getServerName(), 5);
        // startTime arrives as text and is cast to datetime in SQL, so its format must be one the
        // database accepts; ReporterService sends yyyy/MM/dd HH:mm:ss.
        String query = "insert into EngineRunTime(TYPE1, TYPE2, DATETIME, EXECUTIONDURATION, SERVER, IP)  values( :type1, :type2,  cast(:startTime as datetime), :executionDuration, :serverName, :ip ) ";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("type1", type1);
        map.addValue("type2", type2);
        map.addValue("startTime" , startTime);
        map.addValue("executionDuration" , executionDuration);
        map.addValue("serverName" , serverName);
        map.addValue("ip" , engineUtility.getLocalIp());
        getLogger().trace("QUERY:: " + query);
        getLogger().trace(this.getParameterString(map));
        namedParameterJdbcTemplate.update(query, map);
    }

    @Override
    public void updateEngineRunning(int engineId) {
        // For the given engine only, status 2 becomes 1 and 3 becomes 0; any other status is left
        // as it is.
        String query = "UPDATE EngineRunning SET STATUS = CASE WHEN STATUS = 2 THEN 1 WHEN STATUS = 3 THEN 0 ELSE STATUS END WHERE ENGINEID = :engineId ";
        MapSqlParameterSource map = new MapSqlParameterSource();
        map.addValue("engineId", engineId);
        getLogger().trace("QUERY:: " + query);
        getLogger().trace(this.getParameterString(map));
        namedParameterJdbcTemplate.update(query, map);
    }

    /**
     * All collaborators are supplied through this constructor, which Spring uses for injection.
     */
    public Scheduler(final JdbcTemplate jdbcTemplate,
                     final ISchedulerRepository schedulerRepository,
                     final PropertyUtil propertyUtil,
                     final NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                     final IEngineRepository engineRepository,
                     final IPropertiesService propertiesService) {
        this.jdbcTemplate = jdbcTemplate;
        this.schedulerRepository = schedulerRepository;
        this.propertyUtil = propertyUtil;
        this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
        this.engineRepository = engineRepository;
        this.propertiesService = propertiesService;
    }
}
