/*
 * Runs the checks of widgets, services, a wallpaper service and a plain context against a store
 * that is unpaid, paid, missing or silent. Before each test two widget ids are bound to the app's
 * provider. Each case is judged by its notifications, by which widgets show the read error, and by
 * whether the service stopped itself. The last test shows that a failure outside the listed set
 * changes none of these.
 */
package com.lorrivia.host.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.TextView;

import com.lorrivia.xgen.StoreStandIn;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The widget and service checks, each also with the store not installed, and the rule that only the
 * listed service failures act.
 */
public class WidgetServiceCheckTest extends DrmTestCase {

    /**
     * Empty; it is only the component that the widget ids 1 and 2 are bound to.
     */
    public static class AppWidget extends AppWidgetProvider {
    }

    public static class AppService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    public static class AppWallpaper extends WallpaperService {
        @Override
        public Engine onCreateEngine() {
            return new Engine();
        }
    }

    /**
     * Records the wallpaper's clearing, which Robolectric's WallpaperManager leaves unseen.
     */
    @Implements(WallpaperManager.class)
    public static class ClearRecordingWallpaperManager extends ShadowWallpaperManager {
        /**
         * Static, so the test sets it to false before the check.
         */
        static boolean cleared;

        @Implementation
        protected void clear(int which) {
            cleared = true;
        }
    }

    /**
     * The text of the notification that the unpaid tests expect.
     */
    private static final String UNPAID_MESSAGE = "The purchase of com.lorrivia.host.drm was not found.";

    private AppWidgetManager appWidgetManager;

    @Before
    public void bindWidgets() {
        appWidgetManager = AppWidgetManager.getInstance(app);
        AppWidgetProviderInfo providerInfo = new AppWidgetProviderInfo();
        providerInfo.provider = new ComponentName(app, AppWidget.class);
        ShadowAppWidgetManager shadowManager = shadowOf(appWidgetManager);
        // Two ids of this app's provider, so a check that redraws all of the app's widgets has
        // more to redraw than the ids it was given.
        shadowManager.addBoundWidget(1, providerInfo);
        shadowManager.addBoundWidget(2, providerInfo);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Checks the one notification and returns the intent that its tap opens.
     */
    private Intent notificationIntent(String message) {
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals(TITLE, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent saved in the PendingIntent, which is the store's launch intent or a view of a
        // URL.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private boolean showsReadError(int appWidgetId) {
        // Null for a widget that was never updated.
        View view = shadowOf(appWidgetManager).getViewFor(appWidgetId);
        return view != null && READ_ERROR.equals(((TextView) view.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void unpaidWidgetsShowTheErrorAndTheStoreIsNotified() throws Exception {
        StoreStandIn.install(app);
        LorriviaDrm.validateWidgetUpdate(app, appWidgetManager, new int[]{1, 2});
        idle();
        // The tap opens the store app, whose launch intent names the store package.
        assertEquals(StoreStandIn.PACKAGE, notificationIntent(UNPAID_MESSAGE).getComponent().getPackageName());
        assertTrue(showsReadError(1));
        assertTrue(showsReadError(2));
    }

    @Test
    public void widgetWithoutStoreNotifiesTheStoreUrl() throws Exception {
        // Only id 2 is passed, so the test then expects id 2 redrawn and id 1 left alone.
        LorriviaDrm.validateWidgetUpdate(app, appWidgetManager, 2);
        idle();
        assertEquals(STORE_URL, notificationIntent("This application needs the Lorrivia store. Please install it.").getDataString());
        assertFalse(showsReadError(1));
        assertTrue(showsReadError(2));
    }

    @Test
    public void paidWidgetIsLeftAlone() throws Exception {
        StoreStandIn.install(app).markPaid(app.getPackageName());
        LorriviaDrm.validateWidgetUpdate(app, appWidgetManager, 1);
        idle();
        assertTrue(notifications().isEmpty());
        assertFalse(showsReadError(1));
    }

    @Test
    public void unpaidServiceStopsAndRedrawsTheAppWidgets() throws Exception {
        StoreStandIn.install(app);
        // Created but not started; the check must stop it.
        AppService service = Robolectric.buildService(AppService.class).create().get();
        LorriviaDrm.validateService(service);
        idle();
        assertEquals(StoreStandIn.PACKAGE, notificationIntent(UNPAID_MESSAGE).getComponent().getPackageName());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // No ids were passed, but a failed service check redraws every widget of the app.
        assertTrue(showsReadError(1));
        assertTrue(showsReadError(2));
    }

    @Test
    public void serviceWithoutStoreStops() throws Exception {
        AppService service = Robolectric.buildService(AppService.class).create().get();
        LorriviaDrm.validateService(service);
        idle();
        assertEquals(STORE_URL, notificationIntent("This application needs the Lorrivia store. Please install it.").getDataString());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(showsReadError(1));
    }

    @Test
    @Config(shadows = ClearRecordingWallpaperManager.class)
    public void unpaidWallpaperServiceClearsTheWallpaperAndStops() throws Exception {
        StoreStandIn.install(app);
        ClearRecordingWallpaperManager.cleared = false;
        AppWallpaper wallpaper = Robolectric.buildService(AppWallpaper.class).create().get();
        // Called on the inspector directly, not through a LorriviaDrm entry point.
        LorriviaDrmInspector.isValidWallpaperService(wallpaper);
        idle();
        assertEquals(1, notifications().size());
        assertTrue(ClearRecordingWallpaperManager.cleared);
        assertTrue(shadowOf(wallpaper).isStoppedBySelf());
    }

    @Test
    public void unpaidPlainContextIsOnlyNotified() throws Exception {
        StoreStandIn.install(app);
        LorriviaDrm.validateContext(app);
        idle();
        assertEquals(1, notifications().size());
        // A plain context only gets the notification: it redraws no widgets and stops nothing.
        assertFalse(showsReadError(1));
    }

    @Test
    public void unlistedServiceFailureLeavesWidgetAndServiceAlone() throws Exception {
        StoreStandIn store = StoreStandIn.install(app);
        // Silent, so both checks wait for the one answer that is sent by hand below.
        store.setSilent(true);
        AppService service = Robolectric.buildService(AppService.class).create().get();
        LorriviaDrm.validateWidgetUpdate(app, appWidgetManager, 1);
        LorriviaDrm.validateService(service);
        storeAnswers("{\"ResponseId\":256,\"ActionDialog\":{\"Message\":\"Unreadable request.\"}}");
        // The one answer reached both pending checks, and each sent the store an exit request.
        assertEquals(2, store.getExitRequests().size());
        // This failure is not one of those that act, so there is no notification, no redraw and no
        // stop.
        assertTrue(notifications().isEmpty());
        assertFalse(showsReadError(1));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }
}
