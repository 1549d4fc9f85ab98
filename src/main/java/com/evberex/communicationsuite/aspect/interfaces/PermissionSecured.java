package com.evberex.communicationsuite.aspect.interfaces;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>This allows current access permission.</p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PermissionSecured
{
    /**
     * Allows anonymous usage or not?
     */
    boolean allowAnonymous() default false;

    /**
     * Permission read value.
     */
    int read() default -1;

    /**
     * Permission write value.
     */
    int write() default -1;
}
