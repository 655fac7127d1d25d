package com.valtavia.library.utils.log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Indents a JSON text for the log; anything else comes back unchanged.
 */
public class JsonFormat {

    public static String format(String json) {
        if (json == null) {
            return null;
        }
        String text = json.trim();
        try {
            if (text.startsWith("{")) {
                return new JSONObject(text).toString(4);
            }
            if (text.startsWith("[")) {
                return new JSONArray(text).toString(4);
            }
        } catch (JSONException e) {
            // not JSON after all: logged as it came
        }
        return json;
    }
}
