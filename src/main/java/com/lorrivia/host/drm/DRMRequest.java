/*
 * Builds the JSON body of one request to the store and gives its text through toString. The
 * constructor fills three keys once, and createNewRequest gathers the package name and device id
 * from the context.
 */
package com.lorrivia.host.drm;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the store: the request id, this app's package name and the device id.
 */
class DRMRequest {

    private final JSONObject json = new JSONObject();

    private DRMRequest(int requestId, String packageName, String androidId) {
        try {
            json.put("RequestId", requestId);
            json.put("PackageName", packageName);
            // On Android, org.json's put drops the key when the value is null. A device with no id
            // therefore sends a request without AndroidID.
            json.put("AndroidID", androidId);
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * {"RequestId":5,"PackageName":"app.pkg","AndroidID":"device-1"} is the text for id 5.
     */
    public static DRMRequest createNewRequest(int requestId, Context context) {
        return new DRMRequest(requestId, context.getPackageName(), HardwareHelper.getDeviceId(context));
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
