package com.evberex.communicationsuite.aspect.interfaces;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>This allows system access permission.</p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Secured
{
    /**
     * Allows anonymous usage or not?
     */
    boolean allowAnonymous() default false;
    /**
     * Activity will be update or not ?
     */
    boolean updateActivity() default true;
}
