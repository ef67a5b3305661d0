/*
 * Reads a response into an SDKResponse, turning every top-level value into a string, with
 * "ResponseId" also read as an int.
 */
package com.lorrivia.host.drm;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the store's response JSON: "ResponseId" and the other fields, nested objects kept as JSON
 * text.
 */
class DrmJsonHelper {

    public static SDKResponse getSDKResponse(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Map<String, String> responseMap = new HashMap<String, String>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString coerces each value, so 16 becomes "16" and a nested object becomes its
            // JSON text, which ActionDialog.buildResponseDialog can read again.
            responseMap.put(key, jsonObject.getString(key));
        }
        // Throws JSONException when ResponseId is missing or not numeric, as it does for text that
        // is not JSON at all.
        return new SDKResponse(jsonObject.getInt("ResponseId"), responseMap);
    }
}
