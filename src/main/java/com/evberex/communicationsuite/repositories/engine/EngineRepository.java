/*
 * Reads and updates the engine bookkeeping tables EngineRunning and EngineRunTime through plain
 * and named-parameter JDBC templates, and maps each row into a builder-built entity. EngineRunTime
 * rows whose TYPE1 equals an engine id and whose TYPE2 is 0 supply the last run time, last
 * duration and history for that engine. Status changes are conditional SQL updates: start moves 0
 * to 1, and stop moves 1 to 0 and 2 to 3. When an engine is reported on a different server, queued
 * emails and Slack or Google Chat notifications are produced. convertEngineIdToName supplies the
 * display names used in those messages and in getEnginesInfo.
 */
package com.evberex.communicationsuite.repositories.engine;

import com.evberex.communicationsuite.models.entities.Engine.EngineInfoEntity;
import com.evberex.communicationsuite.models.entities.Engine.EngineRunTimeEntity;
import com.evberex.communicationsuite.models.entities.Engine.EngineRunningEntity;
import com.evberex.communicationsuite.models.entities.Engine.EngineSchedulerEntity;
import com.evberex.communicationsuite.models.entities.table.EmailQueueEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.notifications.INotification;
import com.evberex.communicationsuite.repositories.interfaces.IExportReportRepository;
import com.evberex.communicationsuite.repositories.interfaces.engine.IEngineRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.FileHelper;
import com.evberex.communicationsuite.utilities.mail.MailUtility;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Every collaborator arrives through the constructor at the end of the class and is assigned once
 * there.
 */
@Repository
public class EngineRepository implements IEngineRepository , LoggerSupport {

    private MailUtility mailUtility;
    private JdbcTemplate jdbcTemplate;
    private IUserRepository userRepository;
    private INotification notificationSenderService;
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    private Environment environment;
    private IExportReportRepository exportReportRepository;


    @Override
    public List<EngineRunningEntity> getEngineRunningData() {
        // The correlated subquery picks the newest EngineRunTime DATETIME for each engine among
        // TYPE2 = 0 rows, so SUCCESSDATETIME is SQL NULL for an engine with no such row. TOP is
        // SQL Server syntax.
        String query = "SELECT *, " +
                "(SELECT TOP (1) DATETIME AS DATETIME  FROM EngineRunTime " +
                "WHERE TYPE1 = er.ENGINEID AND TYPE2 = 0 ORDER BY EngineRunTime.DATETIME DESC) AS SUCCESSDATETIME " +
                "FROM EngineRunning er ORDER BY er.SERVER ";

        // Dates are kept as strings. Per JDBC, getInt returns 0 for a SQL NULL, so a missing
        // FREQUENCY or STATUS reads as 0.
        return jdbcTemplate.query(query,(resultSet, rowNum) -> EngineRunningEntity.builder()
                .engineId(resultSet.getInt("ENGINEID"))
                .startDateTime(resultSet.getString("STARTDATETIME"))
                .server(resultSet.getString("SERVER"))
                .frequency(resultSet.getInt("FREQUENCY"))
                .status(resultSet.getInt("STATUS"))
                .successDateTime(resultSet.getString("SUCCESSDATETIME"))
                .build());
    }

    @Override
    public String statusToString(int status , ResourceBundle bundle) {
       // The key is built by concatenation, so status 2 looks up "EngineRunningStatus2".
       // ResourceBundle.getString throws MissingResourceException when the bundle lacks that key.
       return bundle.getString("EngineRunningStatus"+status);
    }

    @Override
    public List<EngineRunTimeEntity> getEngineRunTimeByServer(String server) {
        String query = "SELECT * FROM EngineRunTime WHERE SERVER = :server";
        // The filter value is forced to exactly 5 characters and upper-cased, so "srv" becomes
        // "SRV  " and "server01" becomes "SERVE". A null server becomes "" through the helper's
        // catch rather than throwing here.
        server = getSelectedLengthChar(server , 5).toUpperCase();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("server" , server);
        getLogger().trace("QUERY:: "+query);
        getLogger().trace(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,mapParams,(resultSet, rowNum)
                -> EngineRunTimeEntity.builder()
                    .type1(resultSet.getInt("TYPE1"))
                    .type2(resultSet.getInt("TYPE2"))
                    .dateTime(resultSet.getString("DATETIME"))
                    .executionDuration(resultSet.getInt("EXECUTIONDURATION"))
                    .server(resultSet.getString("SERVER"))
                    .id(resultSet.getInt("ID"))
                .build()
        );

    }

    @Override
    public List<EngineRunTimeEntity> getEngineHistory(Integer engineId) {
        // Returns at most the 50 newest TYPE2 = 0 rows for the engine. Only four columns are
        // selected, so the mapper below must not read TYPE1, TYPE2 or ID, and those builder fields
        // stay unset.
        String query = "SELECT TOP(50) DATETIME, EXECUTIONDURATION, SERVER,IP  FROM EngineRunTime WHERE TYPE1 = :engineId AND TYPE2 = 0 ORDER BY DATETIME DESC";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("engineId" , engineId);
        getLogger().trace("QUERY:: "+query);
        getLogger().trace(getParameterString(mapParams));
        return jdbcTemplateNamed.query(query,mapParams,(resultSet, rowNum)
                -> EngineRunTimeEntity.builder()
                    .dateTime(resultSet.getString("DATETIME"))
                    .executionDuration(resultSet.getInt("EXECUTIONDURATION"))
                    .server(resultSet.getString("SERVER"))
                    .ip(Objects.nonNull(resultSet.getString("IP")) ?
                            resultSet.getString("IP") : null)
                .build()
        );
    }

    @Override
    public void engineStart(Integer engineId) {
        // The STATUS = 0 guard makes this a no-op for an engine in any other status or with an
        // unknown id. The affected-row count is discarded, so callers cannot tell whether anything
        // changed.
        String query =  "UPDATE EngineRunning SET STATUS = 1 WHERE STATUS = 0 AND ENGINEID = :engineId";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("engineId" , engineId);
        getLogger().trace("QUERY:: "+query);
        getLogger().trace(getParameterString(mapParams));
        jdbcTemplateNamed.update(query,mapParams);

    }

    @Override
    public void engineStop(Integer engineId) {
        // The CASE maps 1 to 0 and 2 to 3 and writes every other status back unchanged. The update
        // therefore touches the row whenever the id exists, even if nothing changes.
        String query =  "UPDATE EngineRunning SET STATUS = CASE WHEN STATUS = 1 THEN 0 " +
                "WHEN STATUS = 2 THEN 3 ELSE STATUS END WHERE ENGINEID = :engineId ";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("engineId" , engineId);
        getLogger().trace("QUERY:: "+query);
        getLogger().trace(getParameterString(mapParams));
        jdbcTemplateNamed.update(query,mapParams);

    }

    // Truncates or right-pads the value with spaces to exactly the given length
    public String getSelectedLengthChar(String value,int length) {
        // A null value throws inside the try and is caught, so the method returns "" instead of
        // propagating the exception.
        try {
            // Values longer than the limit are cut, for example ("abcdefg", 5) gives "abcde".
            // Shorter ones are padded, for example ("abc", 5) gives "abc  ".
            if (value.length() > length){
                return value.substring(0,length);
            }
            return StringUtils.rightPad(value, length, " ");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void setFrequency(int engineId, int frequency) {
        // The frequency is written as given, with no range check, so zero or negative values are
        // stored too.
        String query = "UPDATE EngineRunning SET FREQUENCY = :frequency WHERE ENGINEID= :engineId ";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("engineId" , engineId);
        mapParams.addValue("frequency" , frequency);
        getLogger().trace("QUERY:: "+query);
        getLogger().trace(getParameterString(mapParams));
        jdbcTemplateNamed.update(query,mapParams);

    }

    @Override
    public List<EngineInfoEntity> getEnginesInfo() {
        // DURATION and LASTRUN use the same newest TYPE2 = 0 row selection as
        // getEngineRunningData. Engines with STATUS 0 are excluded.
        String sql= "select ENGINEID , FREQUENCY, " +
                "(SELECT TOP 1 EXECUTIONDURATION FROM EngineRunTime WHERE ENGINEID=EngineRunTime.TYPE1 AND TYPE2=0 order by DATETIME desc) AS DURATION , " +
                "(SELECT TOP 1 [DATETIME] FROM EngineRunTime WHERE ENGINEID=EngineRunTime.TYPE1 AND TYPE2=0 order by DATETIME desc) AS LASTRUN " +
                "from EngineRunning WHERE STATUS!=0";

        // Any failure, such as a database error, yields an empty list, so callers cannot tell a
        // failure apart from no active engines.
        try {
            getLogger().trace("QUERY:: "+sql);
           // A NULL DURATION reads as 0 through getInt.
           return jdbcTemplateNamed.query(sql,new MapSqlParameterSource(),(resultSet, i) -> EngineInfoEntity.builder()
                    .lastExecDuration(resultSet.getInt("DURATION"))
                    .frequency(resultSet.getInt("FREQUENCY"))
                    .lastDate(resultSet.getString("LASTRUN"))
                    .engineName(convertEngineIdToName(resultSet.getInt("ENGINEID")))
                    .build());
        }catch (Exception e){
            return new ArrayList<>();
        }

    }

    @Override
    public void sendMailAndSlack(EngineSchedulerEntity entity , String serverName , int engineId) {
        // Nothing happens unless the reported server differs from entity.getOldServer(). A null
        // serverName would throw here. A result of 0 suppresses both the emails and the
        // notifications below.
        if (!serverName.equals(entity.getOldServer())){
            List<UserEntity> userEntities = userRepository.getUserByPageIdAndReadF("engine.list" , 6);
            // One timestamp is computed before the loop, so every email queued in this call shares
            // the same queueTime.
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
            String queueTime = dtf.format(LocalDateTime.now());
            for (UserEntity userEntity : userEntities){
                // Users without an email address are skipped, and the result check is repeated for
                // each user.
                if (userEntity.getEmail() != null && entity.getResult() != 0){
                    String content = mailUtility.buildContent(Mail.builder().header(convertEngineIdToName(engineId)+" engine now runs on another server")
                            .contentHeader("Dear "+userEntity.getFirstName())
                            .contentBody(convertEngineIdToName(engineId)+" engine was working "+entity.getOldServer()+", " +
                                    "this engine is now running on server "+serverName)
                            .build());

                    // Messages are not sent directly; each becomes an EmailQueueEntity with
                    // reportType 20, and its rendered HTML content is stored in params.
                    exportReportRepository.insert(EmailQueueEntity.builder()
                            .userId(Long.valueOf(userEntity.getUserId().intValue()))
                            .queueTime(queueTime)
                            .subject(convertEngineIdToName(engineId)+" engine now runs on another server")
                            .title(convertEngineIdToName(engineId)+" engine now runs on another server")
                            .params(content)
                            .reportType(20)
                            .build());
                }
            }
            if (entity.getResult() != 0){
                String [] activeProfiles = environment.getActiveProfiles();
                    // The properties file is chosen by the first active profile only. "test"
                    // selects the test resources file, and any other profile, or none, selects
                    // /application.properties. Either path is resolved against the JVM working
                    // directory, not the classpath.
                    String propertiesFile = activeProfiles.length > 0 && activeProfiles[0].equalsIgnoreCase("test") ? "/src/test/resources/application-test.properties" :  "/application.properties";
                    Path path = Paths.get(System.getProperty("user.dir"), propertiesFile);

                    // The properties are reread from disk on every qualifying call.
                    ResourceBundle options = FileHelper.getResourceFile(path);
                    HashMap<String, Object> notificationParameters = new HashMap<>();
                    // The "environment" parameter carries the properties file path, not a profile
                    // name.
                    notificationParameters.put("environment" , path.toString());
                    notificationParameters.put("serverName", serverName);
                    notificationParameters.put("oldServer", entity.getOldServer());
                    notificationParameters.put("engineId", engineId);
                    notificationParameters.put("engineName" , convertEngineIdToName(engineId));

                // A missing slack.url key makes getString throw, and the empty catch swallows that
                // along with any send failure. Slack is then skipped silently while Google Chat is
                // still attempted.
                try{
                    String isSlackEnable = options.getString("slack.url");
                    if (!isSlackEnable.isEmpty()){
                        ArrayList<String> channelList = new ArrayList<>(Arrays.asList("slack"));
                        notificationParameters.put("slackMessageInfo", "crashEngineInformation");
                        notificationSenderService.sendNotification(channelList, notificationParameters);
                    }
                }catch (Exception e){

                }

                // This branch reuses the same parameter map, so when Slack was notified first the
                // map sent to Google Chat still holds the slackMessageInfo entry.
                try{
                    String isGoogleChatEnable = options.getString("google.chat.url");
                    if (!isGoogleChatEnable.isEmpty()){
                        ArrayList<String> channelList = new ArrayList<>(Arrays.asList("GoogleChat"));
                        notificationParameters.put("googleChatMessageInfo", "crashEngineInformation");
                        notificationSenderService.sendNotification(channelList, notificationParameters);
                    }
                }catch (Exception e){

                }
            }
        }
    }


    /**
     * Each name ends with a space so that concatenations such as name + "engine now runs..." read
     * correctly. Ids outside 1 to 13 return "", which leaves messages starting with "engine".
     */
    @Override
    public String convertEngineIdToName(int id ){
        switch (id) {
            case 1:
                return "Callback ";
            case 2:
                return "Dashboard ";
            case 3:
                return "Call Note ";
            case 4:
                return "Organization Updates ";
            case 5:
                return "Email Reporter ";
            case 6:
                return "Rearrangement and Maintenance ";
            case 7:
                return "UserSyncranisation ";
            case 8:
                return "Call Transfer Referance Table Update ";
            case 9:
                return "Notification ";
            case 10:
                return "user-boss pair synchronizer ";
            case 11:
                return "Data Clean-upp ";
            case 12:
                return "Meeting ";
            case 13:
                return "Pbx Maintenance ";
            default:
                return "";
        }
    }

    /**
     * Spring uses this single constructor for injection. Both JDBC templates are kept: the plain
     * one serves the unparameterised query, and the named one serves the queries that bind values.
     */
    public EngineRepository(final MailUtility mailUtility, final JdbcTemplate jdbcTemplate, final IUserRepository userRepository, final INotification notificationSenderService, final NamedParameterJdbcTemplate jdbcTemplateNamed, final Environment environment, final IExportReportRepository exportReportRepository) {
        this.mailUtility = mailUtility;
        this.jdbcTemplate = jdbcTemplate;
        this.userRepository = userRepository;
        this.notificationSenderService = notificationSenderService;
        this.jdbcTemplateNamed = jdbcTemplateNamed;
        this.environment = environment;
        this.exportReportRepository = exportReportRepository;
    }
}
