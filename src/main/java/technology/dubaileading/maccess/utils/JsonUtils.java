/*
 * Builds the log-upload body as a JSON object with one "file" field. It returns null if JSONObject
 * rejects the value.
 */
package technology.dubaileading.maccess.utils;

import org.json.JSONException;
import org.json.JSONObject;

import technology.dubaileading.maccess.model.LogDebug;

/**
 * Writes request objects as JSON text.
 */
public class JsonUtils {
    public static String getJsonString(LogDebug debug) {
        try {
            return new JSONObject().put("file", debug.getFile()).toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
