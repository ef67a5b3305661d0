/*
 * Reports whether the store package is installed, taking the NameNotFoundException that
 * getPackageInfo throws as "not installed".
 */
package com.lorrivia.host.drm;

import android.content.Context;
import android.content.pm.PackageManager;

class PackageHelper {

    /**
     * @return True when the Lorrivia store app (com.lorrivia.xgen) is installed.
     */
    public static boolean isStorePackageInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.lorrivia.xgen", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
