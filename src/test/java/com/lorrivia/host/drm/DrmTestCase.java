/*
 * Resets the shared state before every test that extends this class. It sets a fixed device id,
 * clears the static fields that hold the SDK's singleton and inspector class, and turns debug
 * logging back on. It also gives the tests two helpers: one that runs the main looper, and one
 * that sends the SDK an answer as the store would.
 */
package com.lorrivia.host.drm;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.lorrivia.xgen.StoreStandIn;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Gives each test a device id and an SDK without state left by an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DrmTestCase {

    static final String TITLE = "Lorrivia DRM";
    static final String READ_ERROR = "This application could not be verified by the Lorrivia store.";
    static final String STORE_URL = "https://www.lorrivia.com/store";
    static final String DEVICE_ID = "device-1";

    Application app;

    @Before
    public void resetSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new Robolectric device has no ANDROID_ID, and requests carry this one as their
        // AndroidID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // Static fields outlive a test, so without this a test could reuse the singleton and
        // inspector of an earlier one.
        for (Field field : new Field[]{LorriviaDrmManager.class.getDeclaredField("pInstance"), LorriviaDrm.class.getDeclaredField("inspectorClass")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // One test turns debug logging off; the logging assertions rely on it being on.
        LorriviaDrm.setDebugLog(true);
    }

    /**
     * Runs only the tasks due now. Delayed work, such as the response wait, needs idleFor on the
     * looper.
     */
    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Sends a response to the SDK as the store would.
     */
    void storeAnswers(String json) {
        // Sent with the action and permission that StoreStandIn uses, then idled so the answer is
        // handled before the call returns.
        app.sendBroadcast(new Intent(StoreStandIn.RESPONSE_ACTION).putExtra("Response", json), StoreStandIn.RESPONSE_PERMISSION);
        idle();
    }
}
