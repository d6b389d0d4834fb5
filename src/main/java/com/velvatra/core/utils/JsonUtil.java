package com.velvatra.core.utils;

import org.json.JSONObject;

public class JsonUtil {

    /**
     * The JSON text of the object, or an empty string for null.
     */
    public static String toJsonString(JSONObject json) {
        return json == null ? "" : json.toString();
    }
}
