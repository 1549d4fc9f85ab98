/*
 * Checks whether the column list of an organization-import header names a given column.
 */
package com.evberex.communicationsuite.utilities;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON helpers of the organization import.
 */
public class JSONUtility {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private JSONUtility() {
    }

    /**
     * Whether a column list of an import header, such as its "db_column" array of objects keyed
     * by column name ([{"SITENAME": ...}, {"SITECODE": ...}]), has an entry for the key. Entries
     * that are not JSON objects are skipped.
     */
    public static boolean isExistKeyInHeader(JSONArray header, String key) {
        if (Objects.isNull(header) || Objects.isNull(key)) {
            return false;
        }
        for (int i = 0; i < header.length(); i++) {
            // optJSONObject gives null for strings, numbers and nulls in the array, which is how
            // those entries are skipped.
            JSONObject column = header.optJSONObject(i);
            // Only the top-level keys of each entry count, and the value under the key is never
            // examined.
            if (Objects.nonNull(column) && column.has(key)) {
                return true;
            }
        }
        return false;
    }
}
