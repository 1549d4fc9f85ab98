/*
 * Throttles methods annotated with RateLimiter2 using one Bucket4j token bucket per method, shared
 * by all callers. Before each call the bucket is looked up, or built from the annotation's
 * capacity, refill tokens and refill period, and one token is consumed. When none is left, a
 * TooManyRequestException stops the call before the method body runs.
 */
package com.evberex.communicationsuite.aspect.config;

import com.evberex.communicationsuite.aspect.interfaces.RateLimiter2;
import com.evberex.communicationsuite.exceptions.TooManyRequestException;

import io.github.bucket4j.Bucket;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Aspect to limit the number of calls to methods annotated with {@link RateLimiter2}.
 *
 * <p>This aspect keeps one local bucket (via Bucket4j) per method, whose capacity and refill
 * are taken from the annotation. If the bucket is empty, an exception is thrown.</p>
 */
@Aspect
@Component
public class RateLimiter2Aspect {

    // Cache to store buckets per method
    private final ConcurrentHashMap<String, Bucket> buckets = new ConcurrentHashMap<>();

    
    @Pointcut("@annotation(com.evberex.communicationsuite.aspect.interfaces.RateLimiter2)")
    public void rateLimitPointcut() {
    }

    @Before("rateLimitPointcut()")
    public void enforceRateLimit(final JoinPoint joinPoint) {
        final MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        final Method method = signature.getMethod();

        // Returns early when the resolved method has no RateLimiter2 annotation, so that call is
        // not throttled.
        final RateLimiter2 rateLimiter = method.getAnnotation(RateLimiter2.class);
        if (rateLimiter == null) {
            return; // No rate limit annotation found; skip processing.
        }

        // The key is class name plus method name, so overloads of one method share a bucket, and
        // the first annotation seen for a key fixes its limits.
        final String methodKey = method.getDeclaringClass().getName() + "#" + method.getName();
        // computeIfAbsent builds at most one bucket per key even when first calls are concurrent;
        // buckets are never removed from the map.
        final Bucket bucket = buckets.computeIfAbsent(methodKey, k -> createBucket(rateLimiter));
        // Example: capacity 5 with 5 tokens refilled per 10 seconds allows a burst of 5 calls. The
        // sixth throws until greedy refill adds a token, roughly one every 2 seconds.
        if (!bucket.tryConsume(1)) {
            throw TooManyRequestException.throwTooManyRequestException();
        }
    }

    /**
     * Greedy refill adds tokens gradually across the period instead of all at once at its end.
     */
    private Bucket createBucket(RateLimiter2 rateLimiter) {
        return Bucket.builder()
                .addLimit(limit -> limit
                        .capacity(rateLimiter.capacity())
                        .refillGreedy(rateLimiter.refillTokens(), Duration.ofSeconds(rateLimiter.refillPeriod())))
                .build();
    }

    private String getRequestIdentifier() {
        final HttpServletRequest httpServletRequest = this.getHttpRequestObject();
        String ipAddress = httpServletRequest.getHeader("X-Forwarded-For");
        if (ipAddress == null || ipAddress.isEmpty()) {
            ipAddress = httpServletRequest.getRemoteAddr();
        }
        return ipAddress;
    }

    /**
     * Needs a request bound to the current thread, otherwise currentRequestAttributes throws
     * IllegalStateException.
     */
    private HttpServletRequest getHttpRequestObject() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }
}
