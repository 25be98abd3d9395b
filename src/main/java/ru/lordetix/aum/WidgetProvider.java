/*
 * Builds the home-screen widget for each placed instance: a header with the event count that opens
 * MainActivity, and a list whose rows come from WidgetService. onUpdate and
 * onAppWidgetOptionsChanged rebuild only the widgets they are given, while notifyData rebuilds all
 * instances and then makes their list adapters reload.
 */
package ru.lordetix.aum;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

    /** refresh all widgets and their list data */
    static void notifyData(Context c) {
        // Any failure is caught and stored in Diag.lastError, so a refresh never throws to the
        // caller.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(c, WidgetProvider.class));
            if (ids != null && ids.length != 0) {
                updateAll(c, mgr, ids);
                // Rebuilding the views does not reload the list; this call makes each bound
                // factory run onDataSetChanged and query the database again.
                mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
            }
        } catch (Throwable t) {
            Diag.lastError = "widget: " + t;
        }
    }

    private static void updateAll(Context c, AppWidgetManager mgr, int[] ids) {
        // Queried once before the loop, so every instance shows the same count. At zero the text
        // is empty; at 3 the plural form for 3 is chosen and 3 is also its format argument.
        int count = Db.get(c).countEvents();

        for (int id : ids) {
            RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.widget_aum);

            String counts = count > 0
                    ? c.getResources().getQuantityString(R.plurals.event_count, count, count) : "";
            views.setTextViewText(R.id.widget_count, counts);

            // header — open main activity
            Intent open = new Intent(c, MainActivity.class);
            // Request codes 0 and 1 keep this PendingIntent and the row template apart, since both
            // wrap the same MainActivity intent and FLAG_UPDATE_CURRENT would otherwise merge
            // them.
            PendingIntent pOpen = PendingIntent.getActivity(c, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_header, pOpen);

            // list items template — rows supply an empty fillInIntent, so this opens the main activity
            PendingIntent pTemplate = PendingIntent.getActivity(c, 1, new Intent(c, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setPendingIntentTemplate(R.id.widget_list, pTemplate);

            // bind RemoteViewsService
            Intent svc = new Intent(c, WidgetService.class);
            svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // Extras are ignored when intents are compared, so this per-widget URI gives each
            // widget its own adapter intent and factory.
            svc.setData(Uri.parse("aum-widget://" + id));
            views.setRemoteAdapter(R.id.widget_list, svc);
            views.setEmptyView(R.id.widget_list, R.id.widget_empty);

            mgr.updateAppWidget(id, views);
        }
    }

    @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) { updateAll(c, mgr, ids); }

    /**
     * A resize or option change rebuilds only the one affected widget.
     */
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle newOpts) {
        updateAll(c, mgr, new int[]{id});
    }
}
