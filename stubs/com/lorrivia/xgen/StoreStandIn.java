/*
 * Stand-in for the Lorrivia store app (com.lorrivia.xgen), which is not here; test class path only.
 * It installs the store package on Robolectric's package manager, with a code path and a launcher
 * activity as an installed app has, and answers the SDK's requests by the store protocol, computed
 * from each request: 16 -> response 1, 1 -> response 16 (the verdict for the request's package and
 * device id), an unknown request id -> 4096, an unparsable request -> 256; 512 is recorded and not
 * answered. It answers unpaid (APP_NOT_VALID with an ActionDialog) unless a test marks the app paid.
 */
package com.lorrivia.xgen;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoreStandIn extends BroadcastReceiver {

    public static final String PACKAGE = "com.lorrivia.xgen";
    public static final String REQUEST_ACTION = "com.lorrivia.xgen.drm.TRIGGER_REQUEST";
    public static final String RESPONSE_ACTION = "com.lorrivia.xgen.drm.TRIGGER_RESPONSE";
    public static final String RESPONSE_PERMISSION = "com.lorrivia.xgen.drm.permission.TRIGGER_RESPONSE";

    private final Set<String> paidPackages = new HashSet<String>();
    private final List<String> exitRequests = new ArrayList<String>();
    private boolean silent = false;

    public static StoreStandIn install(Context context) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE;
        // No file exists at this path, because Robolectric's package manager records the path
        // without reading any APK. An installed app would have its package file there.
        packageInfo.applicationInfo.sourceDir = "/data/app/" + PACKAGE + "/base.apk";
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(packageInfo);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".StoreActivity");
        // Robolectric adds the launcher activity and its MAIN/LAUNCHER filter only to its package
        // records, and nothing runs when the activity is started.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, launcherFilter);

        StoreStandIn store = new StoreStandIn();
        // The receiver is registered at runtime on the test's own application context rather than
        // declared in a manifest. It therefore hears requests only after install has run, and only
        // in the test's process, while a separate store app runs in its own.
        context.getApplicationContext().registerReceiver(store, new IntentFilter(REQUEST_ACTION));
        return store;
    }

    public void markPaid(String packageName) {
        paidPackages.add(packageName);
    }

    /**
     * A silent store receives requests and records exits, but answers none.
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public List<String> getExitRequests() {
        return exitRequests;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject response = answer(intent.getStringExtra("Request"));
            if (response != null) {
                context.sendBroadcast(new Intent(RESPONSE_ACTION).putExtra("Response", response.toString()), RESPONSE_PERMISSION);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject answer(String requestJson) throws JSONException {
        JSONObject request;
        try {
            request = new JSONObject(requestJson);
        } catch (JSONException e) {
            return silent ? null : new JSONObject().put("ResponseId", 256).put("ActionDialog", dialog("Unreadable request.", null));
        }
        String packageName = request.optString("PackageName");
        int requestId = request.optInt("RequestId");
        if (requestId == 512) {
            exitRequests.add(packageName);
            return null;
        } else if (silent) {
            return null;
        } else if (requestId == 16) {
            return new JSONObject().put("ResponseId", 1);
        } else if (requestId != 1) {
            return new JSONObject().put("ResponseId", 4096).put("ActionDialog", dialog("Unknown request " + requestId + ".", null));
        }
        boolean paid = paidPackages.contains(packageName);
        JSONObject verdict = new JSONObject().put("ResponseId", 16)
                .put("PackageName", packageName)
                .put("AndroidID", request.optString("AndroidID"))
                .put("LorriviaDRMResponseStatus", paid ? "APP_IS_VALID" : "APP_NOT_VALID")
                .put("ApiMessage", paid ? "Paid." : "Not paid.");
        return paid ? verdict : verdict.put("ActionDialog",
                dialog("The purchase of " + packageName + " was not found.", "lorrivia://purchase?package=" + packageName));
    }

    private static JSONObject dialog(String message, String action) throws JSONException {
        JSONObject positive = new JSONObject().put("Label", "Buy").put("Action", action);
        JSONObject negative = new JSONObject().put("Label", "Exit");
        return new JSONObject().put("Title", "Lorrivia Store").put("Message", message)
                .put("PosActionButton", positive).put("NegActionButton", negative);
    }
}
