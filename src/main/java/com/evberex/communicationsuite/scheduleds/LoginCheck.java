/*
 * Tracks session activity in a static Guava cache keyed "userId_tokenIssueDate" and logs out idle
 * sessions two minutes after the previous check finishes. Static hooks create or refresh entries
 * with a request time or a notification time. The scheduled job logs a session out when its
 * request time is at least session.time minutes old, or its notification time at least 3 minutes
 * old. Each logout inserts a logout record, drops the cache entry and clears the application
 * cache. Timed-out users that pass a prerequisite check are then removed from Cisco hunt groups
 * and suspended in the app. When the bean is initialised, every user is logged out through the
 * repository.
 */
package com.evberex.communicationsuite.scheduleds;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.evberex.communicationsuite.exceptions.UnprocessableEntityException;
import com.evberex.communicationsuite.models.LastRequestTimeCache;
import com.evberex.communicationsuite.models.settings.HuntMember;
import com.evberex.communicationsuite.models.users.UserLoginModel;
import com.evberex.communicationsuite.repositories.interfaces.IUsersRepository;
import com.evberex.communicationsuite.repositories.interfaces.users.IUserRepository;
import com.evberex.communicationsuite.services.interfaces.settings.ICacheService;
import com.evberex.communicationsuite.services.interfaces.users.IUserService;
import com.evberex.communicationsuite.utilities.LoggerSupport;
import com.evberex.communicationsuite.utilities.helpers.FileHelper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableAsync
public class LoginCheck implements LoggerSupport {

    /**
     * Static so the static hooks can reach it. It is built at class load, which reads
     * application.properties at that moment.
     */
    private static LoadingCache<String, LastRequestTimeCache> lastRequestTimeCache = cache();

    private IUsersRepository userRepository;
    private IUserRepository userRepo;
    private IUserService userService;
    private ICacheService cacheService;

    /**
     * Run every 2 minutes
     */
    @Scheduled(fixedDelay = 120_000)
    public void startLoginCheck() {
        getLogger().trace("Login check job started");

        List<UserLoginModel> loggedInUserList = this.userRepository.getLoggedInUsers();
        getLogger().trace(loggedInUserList.size() + " logged in user has received.");
        // The timeout in minutes is re-read from the file on every run; a non-numeric value throws
        // and aborts the run.
        Long sessionTime = Long.parseLong(getSessionTime());
        List<Integer> timeoutUserList = new ArrayList<>();

        for (UserLoginModel user : loggedInUserList) {
            // asMap().get does not invoke the loader, so a session with no recorded activity gives
            // null and is never timed out here. The key must match the string the hooks build with
            // "yyyy-MM-dd HH:mm:ss.S".
            LastRequestTimeCache cache = lastRequestTimeCache.asMap().get(user.getUserId() + "_" + user.getTokenIssueDate());

            if (Objects.nonNull(cache) && Objects.nonNull(cache.getRequestTime())) {
                // Whole minutes by integer division; for example, 119999 ms gives 1.
                long timeDifferenceAsMinute = ((System.currentTimeMillis() - cache.getRequestTime().getTime()) / (60 * 1000));
                if (timeDifferenceAsMinute >= sessionTime) {
                    try {
                        this.userRepository.insertLogout(
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(user.getTokenIssueDate())
                        );
                        lastRequestTimeCache.invalidate(user.getUserId() + "_" + user.getTokenIssueDate());
                        this.cacheService.deleteAllCache();
                        timeoutUserList.add(user.getUserId().intValue());
                        // Skips the notification check so a session already logged out is not
                        // processed a second time. On a parse failure the entry is kept and the
                        // session is skipped.
                        continue;
                    } catch (ParseException parseException) {
                        getLogger().info("User has " + user.getUserId() + " userid cannot logout. Token issue date might be wrong.");
                        continue;
                    }
                }
            }
            // Reached when there is no request time or it is still within the timeout. A
            // notification timestamp 3 or more minutes old also logs the session out.
            if (Objects.nonNull(cache) && Objects.nonNull(cache.getLastNotificationDate())) {
                long timeDifferenceAsMinute = ((System.currentTimeMillis() - cache.getLastNotificationDate().getTime()) / (60 * 1000));
                if (timeDifferenceAsMinute >= 3) {
                    try {
                        this.userRepository.insertLogout(
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(user.getTokenIssueDate())
                        );
                        lastRequestTimeCache.invalidate(user.getUserId() + "_" + user.getTokenIssueDate());
                        this.cacheService.deleteAllCache();
                        timeoutUserList.add(user.getUserId().intValue());
                    } catch (ParseException parseException) {
                        getLogger().info("User has " + user.getUserId() + " userid cannot logout. Token issue date might be wrong.");
                    }
                }
            }
        }

        // A user with several sessions can be added more than once, so duplicates are removed
        // before the prerequisite check.
        timeoutUserList = timeoutUserList.stream().distinct().collect(Collectors.toList());

        if (Boolean.FALSE.equals(timeoutUserList.isEmpty())) {
            // Only ids returned by checkPrerequisite are removed from hunt groups and suspended.
            // The others stay logged out but are not suspended.
            List<Integer> allowedUserIds = this.userRepo.checkPrerequisite(timeoutUserList);
            if (Boolean.FALSE.equals(allowedUserIds.isEmpty())) {
                List<HuntMember> suspendedHuntMemberList = this.userRepo.getHuntIdAndExtension(allowedUserIds);
                try {
                    // Hunt group removal runs first; if it throws UnprocessableEntityException,
                    // suspendUserInApp is skipped for every user in the batch.
                    this.userService.removeTimedOutUserFromHuntGroupCisco(suspendedHuntMemberList);
                    this.userRepo.suspendUserInApp(allowedUserIds);
                } catch (UnprocessableEntityException exception) {
                    exception.printStackTrace();
                }
            }
        }


        getLogger().trace("Login check job has ended.");
    }

    private static LoadingCache<String, LastRequestTimeCache> cache() {
        // The expiry is built by string concatenation, not addition: a session.time of "30"
        // becomes "303" minutes.
        return CacheBuilder.newBuilder()
                .expireAfterWrite(Long.parseLong(getSessionTime() + "3"), TimeUnit.MINUTES)
                .build(new CacheLoader<String, LastRequestTimeCache>() {
                    @Override
                    public LastRequestTimeCache load(String key) {
                        return new LastRequestTimeCache();
                    }
                });
    }

    /**
     * Reads application.properties from the working directory (user.dir). ResourceBundle.getString
     * throws MissingResourceException when session.time is absent.
     */
    private static String getSessionTime() {
        Path path = Paths.get(System.getProperty("user.dir"), "application.properties");
        ResourceBundle options = FileHelper.getResourceFile(path);

        return options.getString("session.time");
    }

    /**
     * A new entry holds only the notification time and the token date; an existing entry has only
     * its notification time changed. Guava's expireAfterWrite counts from the put, not from this
     * in-place change.
     */
    public static void createOrUpdateUserNotification(Long userId, Date tokenIssueDate) {
        LastRequestTimeCache cache = lastRequestTimeCache.asMap().get(userId + "_" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(tokenIssueDate));
        if (Objects.isNull(cache)) {
            lastRequestTimeCache.put(userId + "_" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(tokenIssueDate), new LastRequestTimeCache(null, tokenIssueDate, new Date(System.currentTimeMillis())));
        } else {
            cache.setLastNotificationDate(new Date(System.currentTimeMillis()));
        }
    }

    /**
     * Mirrors the notification hook but sets the request time. Mutating the cached object in place
     * does not reset the entry's expiry.
     */
    public static void createOrUpdateUserRequest(Long userId, Date tokenIssueDate) {
        LastRequestTimeCache cache = lastRequestTimeCache.asMap().get(userId + "_" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(tokenIssueDate));
        if (Objects.isNull(cache)) {
            lastRequestTimeCache.put(userId + "_" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(tokenIssueDate), new LastRequestTimeCache(new Date(System.currentTimeMillis()), tokenIssueDate, null));
        } else {
            cache.setRequestTime(new Date(System.currentTimeMillis()));
        }
    }

    /**
     * True when no entry exists: it was never created, was invalidated by a logout, or expired.
     */
    public static boolean checkIfTokenSessionIsEnded(Long userId, Date tokenIssueDate) {
        LastRequestTimeCache cache = lastRequestTimeCache.asMap().get(userId + "_" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(tokenIssueDate));
        return Objects.isNull(cache);
    }

    /**
     * Uses the first logged-in row for the user, or an empty model with a null id when there is
     * none. Only entries with a request time are ended.
     */
    public void endUserSession(Long userId) {
        List<UserLoginModel> loggedInUserList = this.userRepository.getLoggedInUsers();
        UserLoginModel user = loggedInUserList
                .stream()
                .filter(userLoginModel -> userLoginModel.getUserId().equals(userId))
                .findFirst()
                .orElse(new UserLoginModel());

        if (Objects.nonNull(user.getUserId())) {
            LastRequestTimeCache cache = lastRequestTimeCache.asMap().get(user.getUserId() + "_" + user.getTokenIssueDate());
            if (Objects.nonNull(cache) && Objects.nonNull(cache.getRequestTime())) {
                try {
                    this.userRepository.insertLogout(
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(user.getTokenIssueDate())
                    );
                    lastRequestTimeCache.invalidate(user.getUserId() + "_" + user.getTokenIssueDate());
                    this.cacheService.deleteAllCache();
                } catch (ParseException parseException) {
                    getLogger().info("User has " + user.getUserId() + " userid cannot logout. Token issue date might be wrong.");
                }
            }
        }
    }

    /**
     * Runs once after construction and injection, before any scheduled check.
     */
    @PostConstruct
    public void logoutAllUsers() {
        this.userRepository.logoutAllUsers();
    }


    public LoginCheck(final IUsersRepository userRepository,
                      final IUserRepository userRepo,
                      final IUserService userService,
                      final ICacheService cacheService) {
        this.userRepository = userRepository;
        this.userRepo = userRepo;
        this.userService = userService;
        this.cacheService = cacheService;
    }
}
