package com.evberex.communicationsuite.aspect.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so an aspect can read the bucket settings from the annotated method through
 * reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RateLimiter2
{
    /**
     * Capacity bucket.
     * <br/>
     * <strong>Default: 59</strong>
     */
    int capacity() default  59;

    /**
     * How many tokens are added when the refill takes place
     * <br/>
     * <strong>Default: 10</strong>
     */
    long refillTokens() default  10;

    /**
     * How often does refill take place
     * <br/>
     * <strong>Default: 30</strong>
     */
    long refillPeriod() default 30;
}
