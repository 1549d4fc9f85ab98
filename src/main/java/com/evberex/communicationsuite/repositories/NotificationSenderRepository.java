/*
 * Queues notification mails into EmailQueue. Direct recall mails are type 22 with priority 5,
 * keep-alive mails are type 20 with priority 8, and alert mails are type 21 with priority 6. Each
 * method reads "content" and "header" from the given map and uses the header as both subject and
 * title. The insert runs through the named-parameter template. The keep-alive address is looked up
 * through the properties repository.
 */
package com.evberex.communicationsuite.repositories;

import com.evberex.communicationsuite.repositories.interfaces.INotificationSenderRepository;
import com.evberex.communicationsuite.repositories.interfaces.settings.IPropertiesRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.HashMap;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class NotificationSenderRepository implements INotificationSenderRepository, LoggerSupport {

    /**
     * Runs every insert in this class.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Used only to look up the keep-alive recipient address.
     */
    private IPropertiesRepository propertiesRepository;

    // direct recall email
    @Override
    public void addNotificationMailToEMailQueue(HashMap<String, Object> mailSender) {
        // INSERT … SELECT from Users inserts nothing when the user id does not exist. The stored
        // address is trimmed, and a blank one becomes NULL.
        String query = "INSERT INTO EmailQueue (USERID, PRIORITY, PARAMS, SUBJECT, TITLE, TYPE, QUEUTIME, EMAIL) " +
        "SELECT u.USERID, :priority, :params, :subject, :title, :type, SYSDATETIME(), NULLIF(LTRIM(RTRIM(u.EMAIL)), '') FROM Users u WHERE u.USERID = :userId";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("userId", mailSender.get("userId"));
        mapParams.addValue("priority", 5);
        // "content" must be in the map, because toString() is called on it directly.
        mapParams.addValue("params", mailSender.get("content").toString());
        mapParams.addValue("subject", mailSender.get("header"));
        mapParams.addValue("title", mailSender.get("header"));
        mapParams.addValue("type", 22);//DIRECT RECALL
        getLogger().trace("QUERY:: "+ query);
        getLogger().trace(getParameterString(mapParams));
        jdbcTemplate.update(query, mapParams);
    }

    // KeepAlive Email //
    @Override
    public void addKeepAliveMailToEMailQueue(HashMap<String, Object> mailSender) {
        String query = "INSERT INTO EmailQueue (USERID, PRIORITY, PARAMS, SUBJECT, TITLE, TYPE, QUEUTIME, EMAIL) VALUES " +
                "(:userId, :priority, :params, :subject, :title, :type, SYSDATETIME(), :email)";
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // Keep-alive mails go to user 0 at the address held in the SystemCheckEmail property, so
        // findByKey must return a property for that key.
        mapParams.addValue("userId", 0);
        mapParams.addValue("priority", 8);
        mapParams.addValue("params", mailSender.get("content").toString());
        mapParams.addValue("subject", mailSender.get("header"));
        mapParams.addValue("title", mailSender.get("header"));
        mapParams.addValue("type", 20);//KEEP ALIVE
        mapParams.addValue("email", propertiesRepository.findByKey("SystemCheckEmail").getValue());
        getLogger().trace("QUERY:: "+ query);
        getLogger().trace(getParameterString(mapParams));
        jdbcTemplate.update(query, mapParams);
    }

    // alert emails, one row per user
    @Override
    public void addAlertMailsToEmailQueue(HashMap<String, Object> mailSender) {
        // All INSERTs are appended into one batch string, and every statement shares the same
        // parameter source.
        StringBuilder query = new StringBuilder();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        mapParams.addValue("priority", 6);
        mapParams.addValue("params", mailSender.get("content").toString());
        mapParams.addValue("subject", mailSender.get("header"));
        mapParams.addValue("title", mailSender.get("header"));
        mapParams.addValue("type", 21);//ALERT MAIL
        // "userCount" must be an Integer, with keys userId0 to userId(n-1) present. For example, a
        // userCount of 2 adds two INSERTs that bind :userId0 and :userId1, and both share
        // :priority, :params, :subject, :title and :type.
        for (int i=0; i < (Integer) mailSender.get("userCount"); i++) {
            // Here the email comes from a subquery, so an unknown user still gets a row, with a
            // NULL EMAIL. Direct recall mails insert no row for an unknown user.
            query.append("INSERT INTO EmailQueue (USERID, EMAIL, PRIORITY, PARAMS, SUBJECT, TITLE, TYPE, QUEUTIME) ")
                    .append("VALUES (")
                    .append(":userId").append(i)
                    .append(", (SELECT NULLIF(LTRIM(RTRIM(EMAIL)), '') FROM Users WHERE USERID = :userId").append(i).append("), ")
                    .append(":priority, :params, :subject, :title, :type, SYSDATETIME());");
            mapParams.addValue("userId" + i, mailSender.get("userId"+i));
        }
        getLogger().trace("QUERY:: "+ query);
        getLogger().trace(getParameterString(mapParams));
        // The whole batch is sent in one update call, and the returned row count is discarded.
        jdbcTemplate.update(query.toString(), mapParams);
    }

    /**
     * Spring supplies the template and the properties repository.
     */
    public NotificationSenderRepository(final NamedParameterJdbcTemplate jdbcTemplate, final IPropertiesRepository propertiesRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.propertiesRepository = propertiesRepository;
    }
}
