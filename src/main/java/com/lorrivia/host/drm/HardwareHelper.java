/*
 * Gives the device id that goes into each request; it is null on a device where ANDROID_ID was
 * never set.
 */
package com.lorrivia.host.drm;

import android.content.Context;
import android.provider.Settings;

class HardwareHelper {

    /**
     * @return The device id that the store knows this device by: Settings.Secure.ANDROID_ID.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
