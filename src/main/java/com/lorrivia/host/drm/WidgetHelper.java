/*
 * Replaces the content of widgets with the app's read-error text. updateWidget draws one text view
 * and pushes it to the given ids. processWidgetFromAppContext finds every widget of the app's own
 * providers and redraws them all, so a failed check can blank widgets that it was not called for.
 */
package com.lorrivia.host.drm;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.Arrays;

/**
 * Redraws the widgets of an app that failed the check: each shows the strings' LORRIVIA_READ_ERROR
 * in place of its content.
 */
class WidgetHelper {

    public static final String TAG = WidgetHelper.class.getSimpleName();

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.debug(TAG + ": updateWidget: " + Arrays.toString(appWidgetIds));
        // A built-in one-line layout, so the app does not need a layout of its own; text1 is its
        // only text view.
        RemoteViews views = new RemoteViews(context.getPackageName(), android.R.layout.simple_list_item_1);
        views.setTextViewText(android.R.id.text1, AssetsHelper.get(context, "LORRIVIA_READ_ERROR"));
        // One RemoteViews for all the ids, so every widget shows the same text. An empty array
        // changes nothing.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    /**
     * The same for every widget of the app's own providers.
     */
    public static void processWidgetFromAppContext(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (AppWidgetProviderInfo providerInfo : appWidgetManager.getInstalledProviders()) {
            // getInstalledProviders lists the providers of every app, so only those in this app's
            // package are redrawn.
            if (providerInfo.provider.getPackageName().equals(context.getPackageName())) {
                updateWidget(context, appWidgetManager, appWidgetManager.getAppWidgetIds(providerInfo.provider));
            }
        }
    }
}
