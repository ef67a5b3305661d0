/*
 * Passes a key straight to LorriviaDrm.getString, so that WidgetHelper reads the app's strings
 * through the same lookup that LorriviaDrm uses.
 */
package com.lorrivia.host.drm;

import android.content.Context;

/**
 * Reads a value of the app's LorriviaStrings assets through LorriviaDrm's own lookup.
 */
class AssetsHelper {

    public static String get(Context context, String key) {
        return LorriviaDrm.getString(context, key);
    }
}
