/*
 * Declares a runtime-retained Bean Validation constraint whose checking is done entirely by
 * PasswordConstraintValidator; it can annotate fields, getters, parameters and other annotations.
 */
package com.evberex.communicationsuite.aspect.interfaces;

import com.evberex.communicationsuite.utilities.constraint.PasswordConstraintValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * <p>Checks a plain password against the configured password protection level.</p>
 * The validator replaces the default message with the joined rule messages of the failed rules.
 */
@Documented
@Constraint(validatedBy = PasswordConstraintValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidPassword {

    String message() default "Invalid password";

    // groups and payload are members every javax.validation constraint must declare; the empty
    // default places the check in the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
