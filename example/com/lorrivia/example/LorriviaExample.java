/*
 * Example: an app's Activity that checks itself with the SDK in onCreate, run under Robolectric
 * with the store stand-in of stubs/ installed, which answers unpaid. It prints what a user sees.
 * Run: mvn test -Dtest=LorriviaExample
 */
package com.lorrivia.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.lorrivia.host.drm.LorriviaDrm;
import com.lorrivia.xgen.StoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LorriviaExample {

    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                LorriviaDrm.validateActivity(this);
            } catch (LorriviaDrm.LorriviaException e) {
                Log.e("MainActivity", e.getErrorDescription(), e);
                finish();
            }
        }
    }

    @Test
    public void run() {
        // The device's id, which a new Robolectric device lacks.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        StoreStandIn.install(RuntimeEnvironment.getApplication());

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog title:   " + shadowOf(dialog).getTitle());
        System.out.println("Dialog message: " + shadowOf(dialog).getMessage());
        System.out.println("Button:         " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        System.out.println("After the button the activity is " + (activity.isFinishing() ? "closed" : "still running")
                + "; it opened " + shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
