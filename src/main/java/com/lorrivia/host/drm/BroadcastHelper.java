/*
 * Sends a DRMRequest as an implicit broadcast with the action Lorrivia.DRM_REQUEST_ACTION_FILTER,
 * with its JSON text in one string extra. The call returns at once and does not wait for any
 * answer.
 */
package com.lorrivia.host.drm;

import android.content.Context;
import android.content.Intent;

class BroadcastHelper {

    public static final String TAG = BroadcastHelper.class.getSimpleName();

    /**
     * Sends the request to the store as JSON, in the extra "Request".
     */
    public static void sendDrmBroadcast(Context context, DRMRequest drmRequest) {
        Logger.debug(TAG + ": sendDrmBroadcast: " + drmRequest);
        Intent intent = new Intent(Lorrivia.DRM_REQUEST_ACTION_FILTER);
        intent.putExtra("Request", drmRequest.toString());
        context.sendBroadcast(intent);
    }
}
