/*
 * Checks DRM for the component that calls in, which may be an app widget, an activity, a service,
 * another context or a wallpaper service. Each entry point builds an anonymous Lorrivia request
 * that carries the caller's class name and application context, then hands it to the
 * LorriviaDrmManager singleton queue. The request's callbacks decide what happens to the host. An
 * activity shows a dialog through UiHelper.showDialogAndExit on any failure. Widgets and services
 * get a notification for listed statuses, then the widgets are redrawn or the service is stopped.
 * Success only logs, and the callbacks keep a reference to the component until the manager sends
 * the outcome.
 */
package com.lorrivia.host.drm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.service.wallpaper.WallpaperService;

class LorriviaDrmInspector {

    /**
     * Prefix for every log line in this class; it is public and not final, so other code could
     * reassign it.
     */
    public static String TAG = LorriviaDrmInspector.class.getSimpleName();

    /**
     * Wraps the single id in a one-element array so both overloads share one path.
     */
    public static void isValidWidgetUpdate(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        isValidWidgetUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    public static void isValidWidgetUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        Logger.debug(TAG + ": isValidWidgetUpdate");
        initLorriviaForWidget(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Does exactly what isValidActivity does; no separate exit-only path exists.
     */
    public static void isValidActivityWithExitOnly(final Activity activity) {
        isValidActivity(activity);
    }

    public static void isValidActivity(final Activity activity) {
        Logger.debug(TAG + ": isValidActivity");
        initLorriviaForActivity(activity);
    }

    /**
     * Any Context takes the service path, but killTheService only acts on Service or
     * WallpaperService instances, so for other contexts a failure only posts the notification.
     */
    public static void isValidContext(final Context context) {
        Logger.debug(TAG + ": isValidContext");
        isValidService(context);
    }

    public static void isValidService(final Context context) {
        Logger.debug(TAG + ": isValidService");
        initLorriviaForService(context);
    }

    /**
     * Shares the service path; killTheService recognises the WallpaperService by type and clears
     * the wallpaper as well as stopping it.
     */
    public static void isValidWallpaperService(final WallpaperService context) {
        Logger.debug(TAG + ": isValidWallpaperService");
        initLorriviaForService(context);
    }

    /**
     * Returns right after queuing, and the callbacks run later, when the manager sends out the
     * outcome of the check that is running.
     */
    private static void initLorriviaForWidget(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

        // Lorrivia receives the caller's class name and the application context, not the component
        // itself.
        Lorrivia lorrivia = new Lorrivia(context.getClass().getName(), context.getApplicationContext()) {
            @Override
            public void onVerifyAppSuccess() {
                Logger.debug(TAG + ": initLorriviaForWidget: onVerifyAppSuccess");
            }

            @Override
            public void onServiceFailure(SDKResponse.LorriviaDRMResponseStatus lorriviaDRMResponseStatus, ActionDialog responseDialog) {
                Logger.debug(TAG + ": initLorriviaForWidget: onServiceFailure");
                // Statuses not listed fall through with no action: no notification and no widget
                // update.
                switch (lorriviaDRMResponseStatus) {
                    case SECURITY_THREAT:
                    case SERVICE_UNKNOWN_REQUEST_ERROR:
                    case SERVICE_SUBSCRIPTION_EXPIRED:
                    case SERVICE_SESSION_NOT_VALID:
                    case APP_NOT_VALID:
                        // The notification always uses the fixed package string, takes its title
                        // from the LORRIVIA_TITLE asset and takes its message from the dialog.
                        NotificationHelper.sendStoreNotification(context, "com.lorrivia.xgen", AssetsHelper.get(context, "LORRIVIA_TITLE"), responseDialog.getMessage());
                        alterAppWidget(context, appWidgetManager, appWidgetIds);
                        break;
                }
            }

            @Override
            public void onInitFailure(Lorrivia.LorriviaDRMInitStatus lorriviaDRMInitStatus, ActionDialog responseDialog) {
                Logger.debug(TAG + ": initLorriviaForWidget: onInitDone: " + lorriviaDRMInitStatus.name());
                String title = responseDialog.getTitle();
                String msg = responseDialog.getMessage();
                // Null when the dialog has no positive button; that null is passed on to the
                // notification as is.
                String invokingUrl = responseDialog.getPosActionButton() != null ? responseDialog.getPosActionButton().getAction() : null;
                // All three listed init statuses get the same treatment, and any other status is
                // ignored.
                switch (lorriviaDRMInitStatus) {
                    case REGISTRATION_FAILURE: {
                        Logger.debug(TAG + ": initLorriviaForWidget: onInitDone: REGISTRATION_FAILURE");
                        NotificationHelper.sendWebViewNotification(context, invokingUrl, title, msg);
                        alterAppWidget(context, appWidgetManager, appWidgetIds);
                        break;
                    }
                    case APP_STORE_NOT_INSTALLED_FAILURE: {
                        Logger.debug(TAG + ": initLorriviaForWidget: onInitDone: APP_STORE_NOT_INSTALLED_FAILURE");
                        NotificationHelper.sendWebViewNotification(context, invokingUrl, title, msg);
                        alterAppWidget(context, appWidgetManager, appWidgetIds);
                        break;
                    }
                    case DRM_SERVICE_NOT_AVAILABLE_FAILURE:
                        Logger.debug(TAG + ": initLorriviaForWidget: onInitDone: DRM_SERVICE_NOT_AVAILABLE_FAILURE");
                        NotificationHelper.sendWebViewNotification(context, invokingUrl, title, msg);
                        alterAppWidget(context, appWidgetManager, appWidgetIds);
                        break;
                }
            }
        };
        LorriviaDrmManager.getInstance().registerLorriviaRequest(lorrivia);
    }

    /**
     * Unlike the widget and service paths, every failure status ends the activity, whatever its
     * value.
     */
    private static void initLorriviaForActivity(final Activity activity) {

        Lorrivia lorrivia = new Lorrivia(activity.getClass().getName(), activity.getApplicationContext()) {
            @Override
            public void onVerifyAppSuccess() {
                Logger.debug(TAG + ": initLorriviaForActivity: onVerifyAppSuccess");
            }

            @Override
            public void onServiceFailure(SDKResponse.LorriviaDRMResponseStatus lorriviaDRMResponseStatus, ActionDialog responseDialog) {
                Logger.debug(TAG + ": initLorriviaForActivity: onServiceFailure");
                finishTheActivity(activity, responseDialog);
            }

            @Override
            public void onInitFailure(Lorrivia.LorriviaDRMInitStatus lorriviaDRMInitStatus, ActionDialog responseDialog) {
                Logger.debug(TAG + ": initLorriviaForActivity: onInitDone: " + lorriviaDRMInitStatus.name());
                finishTheActivity(activity, responseDialog);
            }
        };
        LorriviaDrmManager.getInstance().registerLorriviaRequest(lorrivia);
    }

    private static void initLorriviaForService(final Context context) {

        Lorrivia lorrivia = new Lorrivia(context.getClass().getName(), context.getApplicationContext()) {
            @Override
            public void onVerifyAppSuccess() {
                Logger.debug(TAG + ": initLorriviaForContext: onVerifyAppSuccess");
            }

            @Override
            public void onServiceFailure(SDKResponse.LorriviaDRMResponseStatus lorriviaDRMResponseStatus, ActionDialog responseDialog) {
                Logger.debug(TAG + ": initLorriviaForContext: onServiceFailure");
                // Same status filter as the widget path; for any other status the service keeps
                // running.
                switch (lorriviaDRMResponseStatus) {
                    case SECURITY_THREAT:
                    case SERVICE_UNKNOWN_REQUEST_ERROR:
                    case SERVICE_SUBSCRIPTION_EXPIRED:
                    case SERVICE_SESSION_NOT_VALID:
                    case APP_NOT_VALID:
                        NotificationHelper.sendStoreNotification(context, "com.lorrivia.xgen", AssetsHelper.get(context, "LORRIVIA_TITLE"), responseDialog.getMessage());
                        // The notification is posted before the stop, so it still goes out if
                        // stopping fails; killTheService also swallows its own exceptions.
                        killTheService(context);
                        break;
                }
            }

            @Override
            public void onInitFailure(Lorrivia.LorriviaDRMInitStatus lorriviaDRMInitStatus, ActionDialog responseDialog) {
                Logger.debug(TAG + ": onInitDone: " + lorriviaDRMInitStatus.name());
                String title = responseDialog.getTitle();
                String msg = responseDialog.getMessage();
                String invokingUrl = responseDialog.getPosActionButton() != null ? responseDialog.getPosActionButton().getAction() : null;
                switch (lorriviaDRMInitStatus) {
                    case REGISTRATION_FAILURE: {
                        Logger.debug(TAG + ": initLorriviaForContext: onInitDone: REGISTRATION_FAILURE");
                        NotificationHelper.sendWebViewNotification(context, invokingUrl, title, msg);
                        killTheService(context);
                        break;
                    }
                    case APP_STORE_NOT_INSTALLED_FAILURE: {
                        Logger.debug(TAG + ": initLorriviaForContext: onInitDone: APP_STORE_NOT_INSTALLED_FAILURE");
                        NotificationHelper.sendWebViewNotification(context, invokingUrl, title, msg);
                        killTheService(context);
                        break;
                    }
                    case DRM_SERVICE_NOT_AVAILABLE_FAILURE:
                        Logger.debug(TAG + ": initLorriviaForContext: onInitDone: DRM_SERVICE_NOT_AVAILABLE_FAILURE");
                        NotificationHelper.sendWebViewNotification(context, invokingUrl, title, msg);
                        killTheService(context);
                        break;
                }
            }
        };
        LorriviaDrmManager.getInstance().registerLorriviaRequest(lorrivia);
    }

    /**
     * Single place where a failure reaches the widgets; it only forwards the same context, manager
     * and ids.
     */
    private static void alterAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        WidgetHelper.updateWidget(context, appWidgetManager, appWidgetIds);
    }

    private static void finishTheActivity(final Activity activity, ActionDialog responseDialog) {

        // The title and message come from assets rather than from the SDK dialog, while
        // responseDialog is still passed along to UiHelper.
        String title = AssetsHelper.get(activity, "LORRIVIA_TITLE");
        String msg = AssetsHelper.get(activity, "LORRIVIA_READ_ERROR");
        String positiveText = AssetsHelper.get(activity, "LORRIVIA_DIALOG_BUTTON_POSITIVE");


        UiHelper.showDialogAndExit(activity, title, msg, positiveText, responseDialog);
    }

    private static void killTheService(final Context context) {
        Logger.debug(TAG + ": killTheService");

        // Any exception from stopping is caught and dropped, so it never reaches the manager's
        // loop that sends out the outcome.
        try {
            // WallpaperService is a Service subclass, so it must be tested first; reversing the
            // order would send wallpapers down the plain stopSelf branch.
            if (context instanceof WallpaperService) {
                killWallpaperService((WallpaperService) context);
            } else if (context instanceof Service) {
                ((Service) context).stopSelf();
                // Runs after stopSelf, handing the context to WidgetHelper for widget processing.
                WidgetHelper.processWidgetFromAppContext(context);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Order is to clear the wallpaper, then stopSelf, then call onDestroy directly on the service.
     */
    private static void killWallpaperService(final WallpaperService context) {
        clearWallpaper(context);
        context.stopSelf();
        context.onDestroy();
    }

    /**
     * The lint API-level check is suppressed here, and any exception from clear() is logged rather
     * than thrown.
     */
    @SuppressLint("NewApi")
    private static void clearWallpaper(final Context context) {
        Logger.debug(TAG + ": clearWallpaper: ");
        try {

            WallpaperManager.getInstance(context).clear();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

}
