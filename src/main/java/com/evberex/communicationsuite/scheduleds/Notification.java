/*
 * Sends create or update notifications to each subscribed user through two sender channels, then
 * records how long the sends took. notificationEngineRepository supplies the subscriber rows with
 * their flags and new checksum values. userRepository loads each user's profile, and the scheduler
 * stores the timings under engine 9. No scheduling annotation is present, so a run happens only
 * when notificationEngine is called.
 */
package com.evberex.communicationsuite.scheduleds;

import com.evberex.communicationsuite.models.entities.schedulars.NotificationUserEntity;
import com.evberex.communicationsuite.models.entities.users.UserEntity;
import com.evberex.communicationsuite.repositories.interfaces.scheduler.INotificationEngineRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.scheduleds.interfaces.IScheduler;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class Notification implements LoggerSupport {
    private INotificationEngineRepository notificationEngineRepository;
    private IUserRepository userRepository;
    private IScheduler scheduler;
    private final static String FIREBASE_API_KEY = "YOUR_FIREBASE_SERVER_KEY";

    /**
     * Each subscriber gets at most one branch of sends, and durations returned by the repository
     * are summed per channel across all subscribers.
     */
    public void notificationEngine() {
        getLogger().info("Notification Engine has run.");

        // The gateway check is made once per run, and the same answer is passed to every sender
        // call.
        Boolean isMobileGatewayExist = this.notificationEngineRepository.checkGateway();
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        LocalDateTime time = LocalDateTime.now();
        String startTime = dtf.format(time).replace(",", ".");

        long mobileDuration = 0;
        long mailDuration = 0;
        long checksumDuration = 0;

        List<NotificationUserEntity> notificationUserEntityList = notificationEngineRepository.getUserSubscribers();
        for (NotificationUserEntity notificationUserEntity : notificationUserEntityList) {
            String userId = notificationUserEntity.getUserId().toString();
            getLogger().trace("getUserProfileByUserId");
            UserEntity userEntity = userRepository.getUserProfileByUserId(Integer.parseInt(userId));
            // A flag counts as set only when its value is exactly 1, so any other number leaves it
            // off.
            boolean updateNotification = notificationUserEntity.getUpdateNotification().intValue() == 1;
            boolean createNotification = notificationUserEntity.getInsertNotification().intValue() == 1;

            String newSum = notificationUserEntity.getNewSum();
            String newMaxLastDateTime = notificationUserEntity.getNewMaxLastDateTime();

            // Insert takes precedence: if both flags are 1, only the create branch runs, with true
            // passed to the sender. If neither flag is set, the subscriber is skipped and its
            // checksum is not updated.
            if (createNotification) {
                mailDuration += notificationEngineRepository.notificationSender(userEntity, userId, true, isMobileGatewayExist, 2, FIREBASE_API_KEY);
                mobileDuration += notificationEngineRepository.notificationSender(userEntity, userId, true, isMobileGatewayExist, 1, FIREBASE_API_KEY);
                // The checksum is stored only after both channel sends have returned, using the
                // new sum and max date from the subscriber row.
                checksumDuration += notificationEngineRepository.updateW4CBChecksum(userId, newMaxLastDateTime, newSum);
            } else if (updateNotification) {
                mailDuration += notificationEngineRepository.notificationSender(userEntity, userId, false, isMobileGatewayExist, 2, FIREBASE_API_KEY);
                mobileDuration += notificationEngineRepository.notificationSender(userEntity, userId, false, isMobileGatewayExist, 1, FIREBASE_API_KEY);
                checksumDuration += notificationEngineRepository.updateW4CBChecksum(userId, newMaxLastDateTime, newSum);
            }
        }
        // Row 0 always gets the sum of the two channel totals and is written even when both are
        // zero. For example, mailDuration 40 and mobileDuration 0 write row 0 as 40, and row 1 as
        // 40.
        scheduler.updateEngineRunTime(9, 0, startTime, mailDuration + mobileDuration);
        // Per-channel rows are written only for a positive total. A channel that took 0 ms keeps
        // whatever value its row held before.
        if (mailDuration > 0) {
            scheduler.updateEngineRunTime(9, 1, startTime, mailDuration);
        }
        if (mobileDuration > 0) {
            scheduler.updateEngineRunTime(9, 2, startTime, mobileDuration);
        }
    }

    public Notification(final INotificationEngineRepository notificationEngineRepository,
                        final IUserRepository userRepository,
                        final IScheduler scheduler) {
        this.notificationEngineRepository = notificationEngineRepository;
        this.userRepository = userRepository;
        this.scheduler = scheduler;
    }
}
