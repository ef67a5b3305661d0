/*
 * Covers what the checks share beyond one call. It tests the response wait and its cancelling, how
 * bad or foreign answers are treated, and pending checks that share one outcome. It also tests the
 * error thrown when the strings asset is missing, the route taken with and without the store, and
 * the debug-log switch. Several tests keep the store silent and send answers by hand through
 * storeAnswers, so that each answer is seen separately.
 */
package com.lorrivia.host.drm;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.lorrivia.xgen.StoreStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The rules and error paths that the checks rest on.
 */
public class CheckRulesTest extends DrmTestCase {

    public static class FirstActivity extends Activity {
    }

    public static class SecondActivity extends Activity {
    }

    /**
     * The system assets lack the app's strings asset, so a check of this activity finds no
     * strings.
     */
    public static class NoStringsActivity extends Activity {
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    /**
     * Clicks the latest dialog without checking its text, then returns the data of what it opened.
     */
    private String clickDialogAndGetAction(Activity activity) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void silentStoreFailsTheCheckAfterTheWaitAndAnAnswerCancelsIt() throws Exception {
        StoreStandIn store = StoreStandIn.install(app);
        store.markPaid(app.getPackageName());
        LorriviaDrm.validateActivity(Robolectric.setupActivity(FirstActivity.class));
        idle();
        // With a wait time W, the first check has been answered by now and the clock moves to W/2.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Lorrivia.RESPONSE_WAIT_MAX_TIME / 2));
        store.setSilent(true);
        SecondActivity second = Robolectric.setupActivity(SecondActivity.class);
        // Started at W/2 while the store is silent, so this wait would end at 3W/2.
        LorriviaDrm.validateActivity(second);
        // The first check's wait, had it not been cancelled, would end within this time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Lorrivia.RESPONSE_WAIT_MAX_TIME - 1));
        // At 3W/2 - 1 there is no dialog. This shows that the first wait, which would have ended
        // at W, was cancelled by its answer, and that the second wait has not yet ended.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        // At exactly 3W/2 the second wait ends, and its dialog's button opens this action.
        assertEquals("mma://contact", clickDialogAndGetAction(second));
    }

    /**
     * Runs a check of a plain context that the store answers with the response; returns the text of
     * the notification that it sends, or null without one.
     */
    private String notificationAfter(String response) throws Exception {
        // Cleared first so that the list afterwards holds only this call's notification.
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        LorriviaDrm.validateContext(app);
        idle();
        // The store is silent in the test that uses this, so the check waits until this answer is
        // sent by hand.
        storeAnswers(response);
        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        return notifications.isEmpty() ? null : notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * An APP_IS_VALID answer for the given package and device, so a test can vary just those two.
     */
    private static String verdict(String packageName, String androidId) {
        return "{\"ResponseId\":16,\"PackageName\":\"" + packageName + "\",\"AndroidID\":\"" + androidId
                + "\",\"LorriviaDRMResponseStatus\":\"APP_IS_VALID\",\"ApiMessage\":\"Paid.\",\"ActionDialog\":{\"Message\":\"From the store.\"}}";
    }

    @Test
    public void badAnswersFailTheCheckAndAnswersForAnotherPackageAreIgnored() throws Exception {
        StoreStandIn store = StoreStandIn.install(app);
        store.setSilent(true);
        // Parser errors are service failures (the store gets the exit) that a context doesn't act on.
        assertNull(notificationAfter("{\"ResponseId\":"));
        assertNull(notificationAfter("{\"ResponseId\":256,\"ActionDialog\":{\"Message\":\"From the store.\"}}"));
        // Both of the answers above counted as failures: each one sent the store an exit request,
        // yet neither notified.
        assertEquals(2, store.getExitRequests().size());
        // This answer is acted on: the context posts the message of the answer's dialog.
        assertEquals("From the store.", notificationAfter("{\"ResponseId\":4096,\"ActionDialog\":{\"Message\":\"From the store.\"}}"));
        // A valid verdict for another device is a security threat.
        assertEquals("From the store.", notificationAfter(verdict(app.getPackageName(), "device-2")));
        assertEquals(4, store.getExitRequests().size());
        // An answer for another package is ignored entirely. It sends no notification, and the
        // exit count stays at the 4 reached after the two answers above.
        assertNull(notificationAfter(verdict("com.other.app", DEVICE_ID)));
        assertEquals(4, store.getExitRequests().size());
    }

    @Test
    public void checksAtOnceShareTheOutcomeAndTheSameCallerIsDropped() throws Exception {
        StoreStandIn.install(app);
        FirstActivity first = Robolectric.setupActivity(FirstActivity.class);
        // A second instance of the same activity class, checked while that class still has a check
        // pending.
        FirstActivity firstAgain = Robolectric.setupActivity(FirstActivity.class);
        SecondActivity second = Robolectric.setupActivity(SecondActivity.class);
        LorriviaDrm.validateActivity(first);
        LorriviaDrm.validateActivity(firstAgain);
        LorriviaDrm.validateActivity(second);
        idle();
        List<Dialog> dialogs = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
        // Two dialogs and not three: firstAgain's check was dropped, while first and second share
        // the one unpaid outcome.
        assertEquals(2, dialogs.size());
        for (Dialog dialog : dialogs) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        idle();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
        // Dropped, so no dialog ever closed it.
        assertFalse(firstAgain.isFinishing());
        // The queue is drained: the same caller is checked anew.
        LorriviaDrm.validateActivity(firstAgain);
        idle();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void missingStringsAssetThrowsE7006FromEveryCheck() {
        // A plain context whose assets lack the strings asset, for the entry points that take a
        // context.
        final Context noStrings = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
        // Built but not created, so the check must throw before it relies on the activity's
        // lifecycle.
        final Activity activity = Robolectric.buildActivity(NoStringsActivity.class).get();
        ThrowingRunnable[] checks = {
                () -> LorriviaDrm.validateActivity(activity),
                () -> LorriviaDrm.validateWidgetUpdate(noStrings, appWidgetManager, 1),
                () -> LorriviaDrm.validateWidgetUpdate(noStrings, appWidgetManager, new int[]{1}),
                () -> LorriviaDrm.validateService(noStrings),
                () -> LorriviaDrm.validateContext(noStrings)
        };
        // Every entry point throws at once, with code 6 and the text E7006, before any broadcast.
        for (ThrowingRunnable check : checks) {
            LorriviaDrm.LorriviaException e = assertThrows(LorriviaDrm.LorriviaException.class, check);
            assertEquals(6, e.getErrorCode());
            assertEquals("E7006", e.getErrorDescription());
        }
    }

    /**
     * Looks only at lines under LorriviaDrm.TAG. An empty message matches any line of the given
     * type.
     */
    private static boolean logged(int type, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LorriviaDrm.TAG)) {
            if (item.type == type && item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void storeRouteLoadsTheInspectorFromTheStoreCodePath() throws Exception {
        LorriviaDrm.validateActivity(Robolectric.setupActivity(FirstActivity.class));
        idle();
        // With no store installed, the check logs the internal route.
        assertTrue(logged(Log.DEBUG, "validateActivity: Inernal route is enabled"));
        ShadowLog.clear();
        StoreStandIn.install(app);
        SecondActivity second = Robolectric.setupActivity(SecondActivity.class);
        LorriviaDrm.validateActivity(second);
        idle();
        // After installing the store the internal route is not taken, and the static
        // inspectorClass has been set.
        assertFalse(logged(Log.DEBUG, "Inernal route"));
        Field inspectorClass = LorriviaDrm.class.getDeclaredField("inspectorClass");
        inspectorClass.setAccessible(true);
        assertNotNull(inspectorClass.get(null));
        assertEquals("lorrivia://purchase?package=" + app.getPackageName(), clickDialogAndGetAction(second));
    }

    @Test
    public void debugSwitchSilencesDebugLinesButNotErrors() throws Exception {
        LorriviaDrm.setDebugLog(false);
        assertFalse(LorriviaDrm.isDebugLog());
        LorriviaDrm.validateContext(app);
        // No debug line at all with the switch off, even though the call logs along the internal
        // route.
        assertFalse(logged(Log.DEBUG, ""));
        // Errors ignore the switch, as Logger.error does, so the missing store is still reported.
        assertTrue(logged(Log.ERROR, "STORE NOT FOUND"));
        LorriviaDrm.setDebugLog(true);
        assertTrue(LorriviaDrm.isDebugLog());
        LorriviaDrm.validateContext(app);
        assertTrue(logged(Log.DEBUG, "validateContext: Inernal route is enabled"));
        assertTrue(logged(Log.DEBUG, "isValidContext"));
    }
}
