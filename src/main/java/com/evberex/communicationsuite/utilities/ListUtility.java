/*
 * Lower-cases the strings of a list in place.
 */
package com.evberex.communicationsuite.utilities;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * List helpers.
 */
public class ListUtility {

    private ListUtility() {
    }

    /**
     * Lower-cases every element in place, so the list must allow set (a list from Arrays.asList
     * does). Null elements stay null.
     */
    public static void setToLowerCaseAllElement(List<String> list) {
        if (Objects.isNull(list)) {
            return;
        }
        // Setting by index keeps the size fixed, so fixed-size lists work. An unmodifiable list
        // throws UnsupportedOperationException at its first non-null element.
        for (int i = 0; i < list.size(); i++) {
            String element = list.get(i);
            if (Objects.nonNull(element)) {
                // Locale.ROOT gives the same result on every server. Under a Turkish default
                // locale, "I" would become a dotless ı.
                list.set(i, element.toLowerCase(Locale.ROOT));
            }
        }
    }
}
