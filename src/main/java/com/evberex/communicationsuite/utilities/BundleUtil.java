/*
 * Looks up message text for keys that may or may not be message keys, falling back to the key
 * itself.
 */
package com.evberex.communicationsuite.utilities;

import java.util.Objects;
import java.util.ResourceBundle;

/**
 * ResourceBundle helpers.
 */
public class BundleUtil {

    private BundleUtil() {
    }

    /**
     * The bundle's text for the key, or the key itself when the bundle has no such key; a null
     * key gives null. Titles stored in the database may be message keys or plain names.
     */
    public static String getBundleValue(ResourceBundle bundle, String key) {
        if (Objects.isNull(key)) {
            return null;
        }
        // Checking containsKey first avoids the MissingResourceException that getString throws for
        // an absent key.
        if (Objects.nonNull(bundle) && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return key;
    }
}
