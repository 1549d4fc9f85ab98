/*
 * Picks the users whose waiting-for-callback list differs from what they were last told, notifies
 * them, and records the list's new state. getUserSubscribers compares each user's current checksum
 * and newest LastDateTime with that user's W4CBNotificationChecksum row and returns the result as
 * flags. notificationSender checks the profile column for one channel again, then queues a mail or
 * pushes through FCM. updateW4CBChecksum stores a row's newSum and newMaxLastDateTime, so the next
 * getUserSubscribers call reports no change until the list moves again. checkGateway is a separate
 * probe of the Properties table, and every query runs through the one NamedParameterJdbcTemplate.
 */
package com.evberex.communicationsuite.repositories.schedulers;

import com.evberex.communicationsuite.models.Firebase;
import com.evberex.communicationsuite.models.entities.schedulars.NotificationUserEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.models.mail.Mail;
import com.evberex.communicationsuite.repositories.interfaces.INotificationSenderRepository;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.INotificationEngineRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.NotificationSender;
import com.evberex.communicationsuite.utilities.mail.MailUtility;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Data of the notification engine (engine 9), which tells users about the calls waiting for their
 * call back (WaitingForCallBack rows of unit type 1 that are neither called back nor timed out).
 * A user's waiting list is summed up as a checksum and its newest LastDateTime; the values last
 * notified are kept in W4CBNotificationChecksum, so a user is notified only when the list changed.
 * The channels are the user's profile settings: mail (queued as a direct recall mail) and the
 * mobile application (an FCM push through the MobileGateway).
 */
@Repository
public class NotificationEngineRepository implements INotificationEngineRepository, LoggerSupport {

    /**
     * Channel ids compared with the notificationId argument of notificationSender; any other value
     * sends nothing and returns 0.
     */
    private static final int MOBILE_NOTIFICATION = 1;
    private static final int MAIL_NOTIFICATION = 2;

    /**
     * The waiting list of a person, as the mobile callback list (MobileCDRSenderRepository.getCDR)
     * reads it.
     */
    private static final String WAITING_CALLS = "SELECT UnitID, CallBackID, GroupID, LastDateTime, OutUnsuccess FROM WaitingForCallBack "
            + "WHERE UnitType = 1 AND SuccessfulCallBackTime IS NULL AND Timeout > SYSDATETIME() AND UnitID != GroupID";

    /**
     * Builds the HTML body of the recall mail from a Mail model.
     */
    private MailUtility mailUtility;
    private IUserRepository userRepository;
    /**
     * Performs the FCM push for the mobile channel.
     */
    private NotificationSender notificationSender;
    private NamedParameterJdbcTemplate jdbcTemplateNamed;
    /**
     * Puts the built mail into the e-mail queue; this class never sends mail itself.
     */
    private INotificationSenderRepository notificationSenderRepository;

    /**
     * Active users whose profile sends mail or mobile notifications and who have calls waiting.
     * insertNotification is 1 when a call arrived after the last notified one (or the user was
     * never notified), updateNotification is 1 when the waiting list changed otherwise.
     */
    @Override
    public List<NotificationUserEntity> getUserSubscribers() {
        // CHECKSUM_AGG does not depend on row order, so the same set of waiting calls always gives
        // the same NEWSUM; it is cast to varchar(20) so it can be compared with, and stored as,
        // the text CHECKSUM column. Style 121 writes the datetime2 with all seven fractional
        // digits, and updateW4CBChecksum parses it back with the same style, so the stored maximum
        // equals the one read. Example: stored maximum 10:00 and a new call at 10:05 gives
        // INSERTNOTIFICATION 1 and UPDATENOTIFICATION 1; a call called back with no new arrival
        // gives 0 and 1.
        String query = "SELECT u.USERID, u.FIRSTNAME, u.EMAIL, p.SENDMOBILENOTIFICATION, p.SENDMAILNOTIFICATION, p.SENDAPINOTIFICATION, "
                + "w.NEWSUM, CONVERT(varchar(27), w.NEWMAXLASTDATETIME, 121) AS NEWMAXLASTDATETIME, w.UNSUCCESSCOUNT, "
                + "CASE WHEN c.MAXLASTDATETIME IS NULL OR w.NEWMAXLASTDATETIME > c.MAXLASTDATETIME THEN 1 ELSE 0 END AS INSERTNOTIFICATION, "
                + "CASE WHEN c.CHECKSUM IS NULL OR c.CHECKSUM != w.NEWSUM THEN 1 ELSE 0 END AS UPDATENOTIFICATION "
                + "FROM Users u "
                + "INNER JOIN Profiles p ON p.PROFILEID = u.PROFILEID "
                + "INNER JOIN (SELECT UnitID, CAST(CHECKSUM_AGG(CHECKSUM(CallBackID, GroupID, LastDateTime, OutUnsuccess)) AS varchar(20)) AS NEWSUM, "
                + "MAX(LastDateTime) AS NEWMAXLASTDATETIME, COUNT(*) AS UNSUCCESSCOUNT FROM (" + WAITING_CALLS + ") wl GROUP BY UnitID) w "
                + "ON w.UnitID = u.USERID "
                + "LEFT JOIN W4CBNotificationChecksum c ON c.USERID = u.USERID "
                + "WHERE u.STATUS = 1 AND (p.SENDMOBILENOTIFICATION = 1 OR p.SENDMAILNOTIFICATION = 1)";
        // Users with no waiting calls drop out at the inner join, so their stored checksum row is
        // neither read nor changed by this method.
        getLogger().trace("QUERY:: " + query);
        // newMaxLastDateTime and lastDateTime are filled from the same column; unSuccessCount is
        // the number of waiting rows (COUNT(*)), not a sum of OutUnsuccess.
        return jdbcTemplateNamed.query(query, new MapSqlParameterSource(), (resultSet, rowNum) -> NotificationUserEntity.builder()
                .userId(resultSet.getInt("USERID"))
                .firstName(resultSet.getString("FIRSTNAME"))
                .eMail(resultSet.getString("EMAIL"))
                .sendMobileNotification(resultSet.getInt("SENDMOBILENOTIFICATION"))
                .sendMailNotification(resultSet.getInt("SENDMAILNOTIFICATION"))
                .sendApiNotification(resultSet.getInt("SENDAPINOTIFICATION"))
                .newSum(resultSet.getString("NEWSUM"))
                .newMaxLastDateTime(resultSet.getString("NEWMAXLASTDATETIME"))
                .lastDateTime(resultSet.getString("NEWMAXLASTDATETIME"))
                .unSuccessCount(resultSet.getInt("UNSUCCESSCOUNT"))
                .insertNotification(resultSet.getInt("INSERTNOTIFICATION"))
                .updateNotification(resultSet.getInt("UPDATENOTIFICATION"))
                .build());
    }

    /**
     * True when the MobileGateway property holds an address, i.e. mobile applications are in use.
     */
    @Override
    public boolean checkGateway() {
        // A value of only spaces counts as empty, since LTRIM and RTRIM reduce it to ''.
        String query = "SELECT COUNT(*) FROM Properties WHERE PKEY = 'MobileGateway' AND PVALUE IS NOT NULL AND LTRIM(RTRIM(PVALUE)) != ''";
        getLogger().trace("QUERY:: " + query);
        Integer count = jdbcTemplateNamed.queryForObject(query, new MapSqlParameterSource(), Integer.class);
        // COUNT(*) always yields one row; the null check only guards the unboxing.
        return count != null && count > 0;
    }

    /**
     * Sends one channel's notification to the user and returns the milliseconds it took, or 0 when
     * nothing was sent. The arguments are, as the engine passes them: the user, his id, whether a
     * new call arrived (urgent), whether the mobile gateway exists, the channel (1 mobile, 2 mail)
     * and the FCM server key. A mail goes out only for a new call; a push, which makes the
     * application reload its callback list, for every change.
     */
    @Override
    public long notificationSender(UserEntity userEntity, String message, boolean urgent, boolean isFromBatchError, int notificationId, String code) {
        // The returned duration is measured from here, so it includes the profile and waiting-list
        // queries.
        long start = System.currentTimeMillis();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // message is parsed as the user id, and a non-numeric value throws NumberFormatException
        // before anything is sent. The same parameter source serves isChannelOn and the
        // waiting-list query below.
        mapParams.addValue("userId", Integer.parseInt(message));

        if (notificationId == MAIL_NOTIFICATION) {
            // The profile setting is read again from the database rather than taken from the
            // subscriber row, so a mail setting turned off since getUserSubscribers stops the
            // mail. A blank address also sends nothing.
            if (!urgent || StringUtils.isBlank(userEntity.getEmail()) || !isChannelOn(mapParams, "SENDMAILNOTIFICATION")) {
                return 0;
            }
            // Uses the same waiting-list filter as getUserSubscribers, so the count in the mail
            // matches the list the checksum was built from; style 120 gives yyyy-mm-dd hh:mi:ss
            // without fractions.
            String query = "SELECT COUNT(*) AS WAITING, CONVERT(varchar(19), MAX(LastDateTime), 120) AS LASTCALL FROM ("
                    + WAITING_CALLS + ") wl WHERE UnitID = :userId";
            getLogger().trace("QUERY:: " + query);
            getLogger().trace(getParameterString(mapParams));
            // An aggregate without GROUP BY always returns one row, so queryForMap does not fail
            // when the list emptied in the meantime; WAITING is then 0 and LASTCALL null.
            Map<String, Object> waiting = jdbcTemplateNamed.queryForMap(query, mapParams);

            String header = "Calls waiting for your call back";
            String content = mailUtility.buildContent(Mail.builder()
                    .header(header)
                    .contentHeader("Dear " + userEntity.getFirstName())
                    .contentBody(waiting.get("WAITING") + " call(s) are waiting for your call back. The last one arrived at "
                            + waiting.get("LASTCALL") + ".")
                    .build());
            HashMap<String, Object> mail = new HashMap<>();
            mail.put("userId", userEntity.getUserId());
            mail.put("header", header);
            mail.put("content", content);
            // The mail is only queued, so the returned time covers building and queueing, not
            // delivery.
            notificationSenderRepository.addNotificationMailToEMailQueue(mail);
            return System.currentTimeMillis() - start;
        }

        if (notificationId == MOBILE_NOTIFICATION) {
            // isFromBatchError gates the whole push; when it is false, 0 is returned before any
            // database read. The mobile profile column is checked again, as for mail.
            if (!isFromBatchError || !isChannelOn(mapParams, "SENDMOBILENOTIFICATION")) {
                return 0;
            }
            // A null or blank token means no device is registered for the user, so nothing is
            // pushed.
            String token = userRepository.getUserToken(userEntity.getUserId());
            if (StringUtils.isBlank(token)) {
                return 0;
            }
            // A Jersey client with Jackson as its JSON provider, built anew for each push.
            ClientConfig clientConfig = new DefaultClientConfig();
            clientConfig.getClasses().add(JacksonJsonProvider.class);
            Firebase firebase = new Firebase(Client.create(clientConfig));
            // code must be the bare key, because the "key=" prefix is added here.
            firebase.setFirebaseApiKey("key=" + code);
            // The payload is passed as null; a null result from the sender counts as not sent.
            boolean sent = Boolean.TRUE.equals(notificationSender.sendNotificationToMobileApp(firebase, token, null));
            // A failed push returns 0, the same value as the early returns, so the caller cannot
            // tell "not sent" from "skipped".
            return sent ? System.currentTimeMillis() - start : 0;
        }
        return 0;
    }

    /**
     * Keeps the notified state of the user's waiting list: his id, the newest LastDateTime
     * (yyyy-MM-dd HH:mm:ss.fffffff) and the checksum. Returns the milliseconds it took.
     */
    @Override
    public long updateW4CBChecksum(String fileName, String checksum, String app) {
        // The returned milliseconds cover the update and, when it runs, the insert.
        long start = System.currentTimeMillis();
        MapSqlParameterSource mapParams = new MapSqlParameterSource();
        // fileName is parsed as the user id, checksum is bound as the maxLastDateTime text, and
        // app is bound as the checksum; the date text must be in style-121 form for the CONVERT
        // below to parse it.
        mapParams.addValue("userId", Integer.parseInt(fileName));
        mapParams.addValue("maxLastDateTime", checksum);
        mapParams.addValue("checksum", app);
        String update = "UPDATE W4CBNotificationChecksum SET CHECKSUM = :checksum, MAXLASTDATETIME = CONVERT(datetime2, :maxLastDateTime, 121), "
                + "UPDATEDATETIME = SYSDATETIME() WHERE USERID = :userId";
        getLogger().trace("QUERY:: " + update);
        getLogger().trace(getParameterString(mapParams));
        // Updates first and inserts only when no row matched, so each user keeps one row; a user's
        // first notification takes the insert path.
        if (jdbcTemplateNamed.update(update, mapParams) == 0) {
            String insert = "INSERT INTO W4CBNotificationChecksum (USERID, CHECKSUM, MAXLASTDATETIME, UPDATEDATETIME) "
                    + "VALUES (:userId, :checksum, CONVERT(datetime2, :maxLastDateTime, 121), SYSDATETIME())";
            getLogger().trace("QUERY:: " + insert);
            // Reuses the same parameters, so the inserted row holds exactly the values the update
            // would have written.
            jdbcTemplateNamed.update(insert, mapParams);
        }
        return System.currentTimeMillis() - start;
    }

    /**
     * Whether the user's profile has the given notification column set to 1.
     */
    private boolean isChannelOn(MapSqlParameterSource mapParams, String column) {
        // column is concatenated into the SQL, so only the fixed column names passed from this
        // class belong here; an unknown or inactive profile counts as off.
        String query = "SELECT COUNT(*) FROM Users u INNER JOIN Profiles p ON p.PROFILEID = u.PROFILEID WHERE u.USERID = :userId AND p."
                + column + " = 1";
        getLogger().trace("QUERY:: " + query);
        Integer count = jdbcTemplateNamed.queryForObject(query, mapParams, Integer.class);
        return count != null && count > 0;
    }

    /**
     * Receives its five collaborators by constructor, and the fields are never reassigned after
     * this.
     */
    public NotificationEngineRepository(final MailUtility mailUtility,
                                        final IUserRepository userRepository,
                                        final NotificationSender notificationSender,
                                        final NamedParameterJdbcTemplate jdbcTemplateNamed,
                                        final INotificationSenderRepository notificationSenderRepository) {
        this.mailUtility = mailUtility;
        this.userRepository = userRepository;
        this.notificationSender = notificationSender;
        this.jdbcTemplateNamed = jdbcTemplateNamed;
        this.notificationSenderRepository = notificationSenderRepository;
    }
}
