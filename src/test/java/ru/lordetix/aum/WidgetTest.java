/*
 * Follows the home-screen widget from discovery to tap. The manifest exposes WidgetProvider for
 * APPWIDGET_UPDATE, and a bound widget shows the event count. WidgetService's factory builds the
 * list rows, an install recorded from a broadcast raises the count, and a tap on the header opens
 * MainActivity. The factory is driven by hand through onCreate, getCount, getViewAt and
 * onDataSetChanged, as a launcher would call them.
 */
package ru.lordetix.aum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends Started {

    @Test
    public void widgetShowsEventsFollowsBroadcastsAndOpensJournal() {
        // The launcher finds the provider through the manifest and binds one widget.
        assertEquals(WidgetProvider.class.getName(), app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), 0)
                .get(0).activityInfo.name);
        // One event is stored before the widget is created, so its first layout shows a count of
        // 1.
        Db.get(app).insertEvent(EventRow.TYPE_UPDATED, "com.example.a", "Alpha", "1", "2", null, null);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_aum);
        View widget = widgets.getViewFor(id);
        // The count text uses the event_count plural with the number as both the quantity and the
        // format argument.
        assertEquals(app.getResources().getQuantityString(R.plurals.event_count, 1, 1),
                text(widget, R.id.widget_count));

        // Its list rows come from WidgetService's factory, as the launcher binds it.
        Intent adapter = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The intent carries the widget id, as the launcher passes it when it binds the list.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class)
                .create().get().onGetViewFactory(adapter);
        rows.onCreate();
        assertEquals(1, rows.getCount());
        // The RemoteViews are applied into a throwaway parent so that the real row views can be
        // inspected.
        View row = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Alpha", text(row, R.id.w_app));
        assertEquals(app.getString(R.string.type_updated), text(row, R.id.w_type));

        // A new install reported by a package broadcast updates the count.
        runService();
        install("com.example.b", "1.0");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.b");
        // The widget is redrawn after the service records the install; the await polls its view
        // until the plural for 2 appears.
        await(() -> text(widgets.getViewFor(id), R.id.widget_count)
                .equals(app.getResources().getQuantityString(R.plurals.event_count, 2, 2)));
        // The factory is refreshed with onDataSetChanged before its count is checked again.
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());

        // A tap on the header opens the journal.
        shadowOf(app).clearNextStartedActivities();
        widgets.getViewFor(id).findViewById(R.id.widget_header).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
