/*
 * Runs the activity check in three store states: paid, unpaid and not installed. It checks what
 * the user sees and what the dialog's button opens. The paid case must leave no dialog and keep
 * the activity running. Both failing cases must show the same dialog from the strings, and
 * clicking it must finish the activity.
 */
package com.lorrivia.host.drm;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.lorrivia.xgen.StoreStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The activity check, also with the store not installed.
 */
public class ActivityCheckTest extends DrmTestCase {

    public static class AppActivity extends Activity {
    }

    /**
     * Idling runs the request, the store's answer and the dialog, all of which wait on the main
     * looper.
     */
    private AppActivity validateNewActivity() throws Exception {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        LorriviaDrm.validateActivity(activity);
        idle();
        return activity;
    }

    /**
     * Checks the dialog of the strings, clicks its button and returns what the button opened.
     */
    private String clickDialog(Activity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TITLE, shadowOf(dialog).getTitle());
        assertEquals(READ_ERROR, shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // getNextStartedActivity is null if the button opened nothing, so this then fails instead
        // of returning.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void paidAppKeepsTheActivityRunning() throws Exception {
        // Marked paid before any check, so the very first answer is a valid one.
        StoreStandIn.install(app).markPaid(app.getPackageName());
        AppActivity activity = validateNewActivity();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unpaidAppClosesTheActivityBehindTheDialogAndExits() throws Exception {
        StoreStandIn store = StoreStandIn.install(app);
        AppActivity activity = validateNewActivity();
        // The unpaid answer's button opens the store's purchase link for this package. The store
        // also gets exactly one exit request for it.
        assertEquals("lorrivia://purchase?package=" + app.getPackageName(), clickDialog(activity));
        assertEquals(singletonList(app.getPackageName()), store.getExitRequests());
    }

    @Test
    public void storeNotInstalledOpensTheStoreUrl() throws Exception {
        // With no StoreStandIn installed the check gets no answer, and the button opens STORE_URL
        // instead.
        AppActivity activity = validateNewActivity();
        assertEquals(STORE_URL, clickDialog(activity));
    }
}
