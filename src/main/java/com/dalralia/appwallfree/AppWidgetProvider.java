/*
 * Redraws home-screen widgets from the image file in the app's cache directory. On each update,
 * onUpdate passes every widget id to updateAppWidget. That method builds fresh RemoteViews holding
 * the decoded image and hands them to the manager. Nothing is kept between calls, so each update
 * reads the file again.
 */
package com.dalralia.appwallfree;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import java.io.File;

/**
 * The home-screen widget: shows the appwall.png that ConfigActivity saved in the cache folder.
 */
public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is updated on its own; an empty array updates nothing.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
        // BitmapFactory.decodeFile gives null when the file is missing or can't be decoded, so the
        // image view is then left without a bitmap.
        views.setImageViewBitmap(R.id.ivAppWall,
                BitmapFactory.decodeFile(new File(context.getCacheDir(), "appwall.png").getPath()));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
