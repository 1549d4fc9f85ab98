/*
 * Chooses a date-time pattern from a locale's language and country, building a new
 * SimpleDateFormat on each call so callers never share one instance.
 */
package com.evberex.communicationsuite.utilities.helpers;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date Formatter for locale settings
 */
public class DateFormatter {

    /**
     * Language is tested before country: en_CA gets MM/dd/yyyy with US symbols, fr_CA and any zh,
     * ko or ja locale get yyyy-MM-dd, and de_DE falls to dd-MM-yyyy.
     */
    public static SimpleDateFormat getDatePattern(Locale locale) {
        if (locale.getLanguage() != null) {
            if (locale.getLanguage().contains("en")) {
                return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
            } else {
                if (locale.getLanguage().contains("zh") || locale.getLanguage().contains("ko") || locale.getLanguage().contains("ja") || locale.getCountry().contains("CA")) {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                } else {
                    return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                }
            }
        } else
            return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.forLanguageTag("tr-TR"));
    }

}
