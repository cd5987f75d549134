package com.quavoto.ghongcarpente0308.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.UriAPI;
import com.quavoto.ghongcarpente0308.utils.Functions;

/**
 * Home screen widget: shows the punch button's image for the current state and punches through
 * the app's own sb://any link when touched.
 */
public class SleepBotWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The system gives the ids to refresh; the same drawing is used for all of them.
        draw(context, manager, ids);
    }

    public static void updateWidgets(Context context) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Looks up every placed instance of this provider itself, so it can be called from
        // anywhere with only a Context.
        draw(context, manager, manager.getAppWidgetIds(new ComponentName(context, SleepBotWidget.class)));
    }

    private static void draw(Context context, AppWidgetManager manager, int[] ids) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // Awake shows mainbuttonsleep, otherwise mainbuttonwake, the same choice ReminderService
        // makes for its icon.
        views.setImageViewResource(R.id.widget_button, Functions.isAwake(context) ? R.drawable.mainbuttonsleep : R.drawable.mainbuttonwake);
        final Intent punch = new Intent(Intent.ACTION_VIEW, Uri.parse("sb://any")).setClass(context, UriAPI.class);
        // The intent is the same on every draw, so request code 0 with no update flag is enough.
        views.setOnClickPendingIntent(R.id.widget_button, PendingIntent.getActivity(context, 0, punch, PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(ids, views);
    }
}
