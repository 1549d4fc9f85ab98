/*
 * Holds one shared Turkish locale.
 */
package com.evberex.communicationsuite.utilities;

import java.util.Locale;

/**
 * The Turkish locale, for case changes that must map I and i the Turkish way.
 */
public final class LocaleTr {

    /**
     * Locale is immutable, so this one instance can be handed to every caller.
     */
    private static final Locale TURKISH = new Locale("tr", "TR");

    private LocaleTr() {
    }

    public static Locale getLocale() {
        return TURKISH;
    }
}
