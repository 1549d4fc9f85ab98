package com.evberex.communicationsuite.export.pdf.util;

import com.evberex.communicationsuite.utilities.context.ContextManager;

import java.util.Objects;

/**
 * Resolves the application name that the PDF page footer shows, derived from the
 * login type of the current context.
 *
 * <p>Known keys are {@code cc} / {@code bill} / {@code vcr}. Unknown or unset values
 * fall back to {@code "Communication Suite"} so the footer is never blank.
 */
public final class PdfApplicationFooter {

    /**
     * "cs" is not one of the switch keys, so a missing context resolves to "Communication Suite"
     * through the default branch.
     */
    private static final String DEFAULT_LOGIN_TYPE = "cs";

    private PdfApplicationFooter() {
        // utility
    }

    /**
     * Returns the application name for the current context's login type, or the
     * Communication Suite default if no context is set.
     */
    public static String resolve() {
        // If a context is present but its login type is null, resolve(String) returns the same
        // default through its null check.
        String loginType = Objects.nonNull(ContextManager.get())
                ? ContextManager.get().getLoginType()
                : DEFAULT_LOGIN_TYPE;
        return resolve(loginType);
    }

    /**
     * Same as {@link #resolve()} but takes the login type explicitly.
     */
    public static String resolve(String loginType) {
        if (Objects.isNull(loginType)) {
            return "Communication Suite";
        }
        // Matching is exact and case-sensitive, so "CC" or " cc" fall through to the default.
        switch (loginType) {
            case "bill": return "Fatura Y\u00f6netimi";
            case "cc":   return "CareCenter";
            case "vcr":  return "Video Meeting Reporting";
            default:     return "Communication Suite";
        }
    }
}
