/*
 * Drives the journal screen of MainActivity under Robolectric. Each test seeds the shared Db or a
 * platform shadow, opens the activity, acts through the toolbar menu, the list or the banner, and
 * then checks views, started intents, dialogs or Db. The list loads asynchronously, so every list
 * check goes through await, which idles the main looper until the adapter count matches. The last
 * test calls TimeUtil.fmt directly with times counted back from now. Started resets Db and Diag
 * after each test.
 */
package ru.lordetix.aum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class JournalTest extends Started {

    /**
     * Set by open in each test that needs the screen; the fields are not shared between tests.
     */
    private MainActivity activity;
    private ListView list;

    /**
     * setup runs create, start and resume, so the views exist on return, but the list content
     * arrives later and callers must await it.
     */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
    }

    /**
     * The actions live on the toolbar widget's own Menu, so the test reaches them there instead of
     * through an options menu.
     */
    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void click(int id) {
        // performIdentifierAction returns false when no item with that id handled the call, so a
        // missing or disabled item fails here, not in a later assertion.
        assertTrue(menu().performIdentifierAction(id, 0));
    }

    /** Three events, one of each type, shown once the screen has loaded them. */
    private void openWithEvents() {
        // The events are inserted before open so the first load already holds all three; Gamma,
        // inserted last, appears at position 0, because rows are newest first.
        Db db = Db.get(app);
        db.insertEvent(EventRow.TYPE_INSTALLED, "com.example.a", "Alpha", null, "1.0", null, null);
        db.insertEvent(EventRow.TYPE_UPDATED, "com.example.b", "Beta", "1.2", "1.3", null, null);
        db.insertEvent(EventRow.TYPE_REMOVED, "com.example.c", "Gamma", "2.0", null, null, null);
        open();
        await(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void rowsShowChipAndVersionsAndTapOpensAppInfo() {
        openWithEvents();
        // A null convertView makes the adapter inflate a fresh row, so the checks see exactly what
        // it binds for that position.
        View removed = list.getAdapter().getView(0, null, list);
        assertEquals("Gamma", text(removed, R.id.name));
        assertEquals(app.getString(R.string.type_removed), text(removed, R.id.chip));
        // A removed app has no new version, so the versions line is last_version filled with the
        // old version, 2.0.
        assertEquals(app.getString(R.string.last_version, "2.0"), text(removed, R.id.versions));
        View updated = list.getAdapter().getView(1, null, list);
        assertEquals(app.getString(R.string.type_updated), text(updated, R.id.chip));
        // An update joins old and new with an arrow: 1.2 and 1.3 give "1.2 → 1.3".
        assertEquals("1.2 → 1.3", text(updated, R.id.versions));

        // Clears activities started during setup, so the next call returns only the one the tap
        // starts.
        shadowOf(app).clearNextStartedActivities();
        list.performItemClick(updated, 1, 0);
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // The data URI is package: plus the tapped row's package, which points the system app-info
        // screen at com.example.b.
        assertEquals("package:com.example.b", info.getDataString());
    }

    @Test
    public void emptyViewUntilJournalChanges() {
        open();
        View empty = activity.findViewById(R.id.empty);
        // On an empty journal the empty view becomes visible only after the asynchronous load has
        // found no rows.
        await(() -> empty.getVisibility() == View.VISIBLE);
        Db.get(app).insertEvent(EventRow.TYPE_INSTALLED, "com.example.a", "Alpha", null, "1.0", null, null);
        // The screen learns of the insert through MonitorBus.notifyChanged; the reload it triggers
        // is what the next await waits for.
        MonitorBus.notifyChanged();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void filterShowsOnlyThatType() {
        openWithEvents();
        // Choosing a filter reloads the list asynchronously, so the count is awaited; only the
        // removal of com.example.c should remain.
        click(R.id.filter_removed);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals("com.example.c", ((EventRow) list.getAdapter().getItem(0)).pkg);
        // The chosen filter item stays checked, so the menu shows which filter is active.
        assertTrue(menu().findItem(R.id.filter_removed).isChecked());
    }

    @Test
    public void exportWritesCsvIntoDownloads() throws Exception {
        openWithEvents();
        click(R.id.export);
        // The test takes the appearance of a dialog as the end of the export, and only then looks
        // for the file.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .listFiles((d, n) -> n.startsWith("aum-") && n.endsWith(".csv"));
        // The name filter ignores anything else in Downloads; exactly one aum-*.csv is expected.
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals("time,type,package,app,old_version,new_version,installer", lines.get(0));
        // One header line plus one line per event: 1 + 3 = 4.
        assertEquals(4, lines.size());
        // Index 2 is the second data row; in newest-first order that is Beta's update, with each
        // field written in double quotes.
        assertTrue(lines.get(2).contains("\"com.example.b\",\"Beta\",\"1.2\",\"1.3\""));
    }

    @Test
    public void clearEmptiesJournalAfterConfirming() {
        openWithEvents();
        click(R.id.clear);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Opening the dialog deletes nothing; all three events are still there until the positive
        // button is clicked.
        assertEquals(3, Db.get(app).countEvents());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, Db.get(app).countEvents());
    }

    @Test
    public void aboutShowsTextAndVersion() {
        open();
        click(R.id.about);
        ShadowAlertDialog about = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.app_name), about.getTitle().toString());
        // The message starts with about_text and ends with app_version formatted with "1.0".
        assertTrue(about.getMessage().toString().startsWith(app.getString(R.string.about_text)));
        assertTrue(about.getMessage().toString().endsWith(app.getString(R.string.app_version, "1.0")));
    }

    @Test
    public void bannerWhenNotificationsOffAsksForThem() {
        // Notifications are turned off before open, so the activity finds them off on its first
        // check.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_problem).getVisibility());
        assertEquals(app.getString(R.string.banner_notif_title),
                text(activity.getWindow().getDecorView(), R.id.banner_title));
        activity.findViewById(R.id.banner_problem).performClick();
        // Tapping the banner starts a runtime request whose first permission is
        // POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void timeShowsTodayYesterdayOrDate() {
        long now = System.currentTimeMillis();
        // Formatted with an empty argument, today and yesterday give the label text that fmt's
        // output is expected to start with.
        String today = app.getString(R.string.today, "");
        String yesterday = app.getString(R.string.yesterday, "");
        assertTrue(TimeUtil.fmt(app, now).startsWith(today));
        // 24 * 3600_000 ms is exactly one day back.
        assertTrue(TimeUtil.fmt(app, now - 24 * 3600_000L).startsWith(yesterday));
        String older = TimeUtil.fmt(app, now - 10 * 24 * 3600_000L);
        assertFalse(older.startsWith(today) || older.startsWith(yesterday));
        // Ten days back is neither today nor yesterday, so a dated form is expected, and it
        // contains a space.
        assertTrue(older.contains(" "));
    }
}
