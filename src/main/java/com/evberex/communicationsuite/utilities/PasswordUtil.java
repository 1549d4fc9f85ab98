package com.evberex.communicationsuite.utilities;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Holds the password protection level that PasswordConstraintValidator builds its rules from:
 * BASIC, MEDIUM, or anything else for the strictest set.
 */
@Component
public class PasswordUtil {

    @Value("${password.protection.level:HIGH}")
    private String passwordProtectionLevel;

    /**
     * A blank setting counts as the strictest level.
     */
    public String getPasswordProtectionLevel() {
        return (passwordProtectionLevel == null || passwordProtectionLevel.isBlank()) ? "HIGH" : passwordProtectionLevel.trim();
    }
}
