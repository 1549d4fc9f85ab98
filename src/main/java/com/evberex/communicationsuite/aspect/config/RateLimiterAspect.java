/*
 * Limits calls per user to methods annotated with RateLimiter. Each user id maps, in a static
 * Guava cache shared across instances, to a RateLimiterModel holding call timestamps. On each call
 * the timestamps older than a minute are dropped and the new one is added, and the call is refused
 * once more than 59 remain. The check is skipped when the first active Spring profile is
 * too_many_request or test.
 */
package com.evberex.communicationsuite.aspect.config;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.evberex.communicationsuite.aspect.interfaces.RateLimiter;
import com.evberex.communicationsuite.exceptions.TooManyRequestException;
import com.evberex.communicationsuite.models.RateLimiterModel;
import com.evberex.communicationsuite.models.users.User;
import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Aspect limiting the requests per user on methods annotated with {@link RateLimiter},
 * except under the too_many_request and test profiles.
 */
@Aspect
@Component
public class RateLimiterAspect {

    private Environment environment;

    /**
     * Entries expire 15 seconds after their last put. Every checked call puts the entry back, so a
     * user's history lasts only while calls keep arriving within 15 seconds of each other.
     */
    private static LoadingCache<String, RateLimiterModel> requestCountPerUserId = cache();

    @Around("@annotation(rateLimiter) && execution(public * *(..))")
    public Object rateLimiter(ProceedingJoinPoint call, final RateLimiter rateLimiter) throws Throwable {
        // Read before the profile check, so a user must be in the context even when limiting is
        // skipped.
        final String userId = this.getUserId();

        final String[] activeProfiles = this.environment.getActiveProfiles();
        // Limiting always applies when no profile is active; only the first active profile is
        // examined.
        if (activeProfiles.length == 0
            || (!activeProfiles[0].equalsIgnoreCase("too_many_request")
            && !activeProfiles[0].equalsIgnoreCase("test"))) {
            if (this.isMaximumRequestsPerSecondExceeded(userId)) {
                return TooManyRequestException.throwTooManyRequestException();
            }
        }

        return call.proceed();
    }

    private boolean isMaximumRequestsPerSecondExceeded(final String userId) {
        final Integer maxCount = 59;
        RateLimiterModel cache;

        try {
            // asMap().get bypasses the loader, so an unknown or expired user yields null and
            // controlCache throws NullPointerException. The catch stores a new model and allows
            // the call without recording a timestamp in this method.
            final Map<String, RateLimiterModel> map = requestCountPerUserId.asMap();
            cache = this.controlCache(map.get(userId));

        } catch (final NullPointerException ex) {
            requestCountPerUserId.put(userId, new RateLimiterModel());
            return false;
        }

        // Example: with 60 timestamps left from the last minute, 60 > 59, so the call is refused,
        // yet its timestamp is still recorded and keeps the user limited.
        if (cache.getTimeStamp().size() > maxCount) {
            cache.addTimeStamp();
            requestCountPerUserId.put(userId, cache);
            return true;

        } else {
            cache.addTimeStamp();
            requestCountPerUserId.put(userId, cache);
            return false;
        }
    }

    private String getUserId() {
        final User user = ContextManager.get().getUser();
        // Throws NullPointerException when no user is in the context.
        return user.getUserId().toString();
    }

    // drops the timestamps older than one minute
    private RateLimiterModel controlCache(final RateLimiterModel cache) {
        final ArrayList<LocalTime> timeStampList = cache.getTimeStamp();
        for (int i = 0; i < timeStampList.size(); i++) {
            // Timestamps are times of day; the decrement after a removal keeps the index on the
            // element that shifted into the removed slot.
            if (LocalTime.now().compareTo(timeStampList.get(i).plusMinutes(1)) > 0) {
                timeStampList.remove(i);
                i--;
            }
        }
        cache.setTimeStamp(timeStampList);
        return cache;
    }

    private static LoadingCache<String, RateLimiterModel> cache() {
        return CacheBuilder
                .newBuilder()
                .expireAfterWrite(15, TimeUnit.SECONDS)
                .build(new CacheLoader<>() {
                    @Override
                    public RateLimiterModel load(final String key) {
                        return new RateLimiterModel();
                    }
                });
    }

    public RateLimiterAspect(final Environment environment) {
        this.environment = environment;
    }
}
