/*
 * Holds error-message suffix constants and looks one up by field name through reflection.
 */
package com.evberex.communicationsuite.utilities;

import java.lang.reflect.Field;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 *
 *
 * This is a final class as a utility object.
 * All the constant fields will be stored in this file.
 *
 */

@NoArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
public final class ErrorMessage {

    public static final String REQUIRED = " value must not be null";
    public static final String MATCH = " do not match";

    /**
     * Scans every declared field and compares names without regard to case, so "required" yields "
     * value must not be null". With no match it returns null. The fields are static, so field.get
     * ignores its argument.
     */
    public static String getFieldValue(String key) throws IllegalAccessException {
        Field[] fields = ErrorMessage.class.getDeclaredFields();
        String fieldValue = null;
        for (Field field : fields) {
            if (key.equalsIgnoreCase(field.getName())) {
                fieldValue = field.get(key).toString();
            }
        }
        return fieldValue;
    }
}
