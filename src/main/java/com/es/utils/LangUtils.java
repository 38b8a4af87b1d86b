/*
 * Null-safe string emptiness, and lenient JSON object parsing that logs and falls back instead of
 * throwing.
 */
package com.es.utils;

import edu.umd.cs.findbugs.annotations.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class LangUtils {
    public static boolean isEmpty(String s) {
        // Whitespace counts as content: " " is not empty.
        return s == null || s.length() == 0;
    }

    /**
     * Never null: null, empty or malformed text gives an empty object.
     */
    @NonNull
    public static JSONObject parseJsonObject(String json) {
        if (!isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                // The text is logged along with the error, then control falls through to the empty
                // object.
                LogUtils.w(e, "Failed to parse json: " + json);
            }
        }
        return new JSONObject();
    }
}
