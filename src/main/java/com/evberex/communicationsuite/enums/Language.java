/*
 * Supported interface languages, each tied to a two-letter lowercase code.
 */
package com.evberex.communicationsuite.enums;

public enum Language {
    TR("tr"),
    EN("en"),
    AR("ar");

    private String value;

    Language(String valueToSet) {
        value = valueToSet;
    }

    public String getValueOfEnum() {
        return value;
    }

    /**
     * Matches ignoring case, so "TR" gives TR. An unknown code such as "de" falls back to EN, and
     * so does null.
     */
    public static Language stringToEnum(String value) {
        for (Language language : Language.values()) {
            if (language.value.equalsIgnoreCase(value)) {
                return language;
            }
        }
        return EN;
    }
}
