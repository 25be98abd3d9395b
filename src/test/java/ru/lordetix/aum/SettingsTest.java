/*
 * Exercises SettingsActivity. A notification switch is stored in Prefs and obeyed when the service
 * records an event. The interval dialog reschedules the job. The battery row asks for the
 * exemption and reads its state again on resume. The diagnostics lines are built from Diag's
 * static fields. The ActivityController is kept so that a test can pause and resume the screen.
 */
package ru.lordetix.aum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends Started {

    /**
     * Kept after setup so that a test can run lifecycle steps such as pause and resume.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    private void open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Returns the drawable resource the status dot was created from, so its state is compared by
     * resource id rather than by pixels.
     */
    private int dot(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchOffIsStoredAndStopsThatNotification() {
        open();
        Switch installed = activity.findViewById(R.id.sw_installed);
        // Notifications for installs are on by default.
        assertTrue(installed.isChecked());
        installed.performClick();
        // Only the installed type is switched off; updated notifications stay on.
        assertFalse(Prefs.notifyType(app, EventRow.TYPE_INSTALLED));
        assertTrue(Prefs.notifyType(app, EventRow.TYPE_UPDATED));

        runService();
        install("com.example.quiet", "1.0");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.quiet");
        await(() -> Db.get(app).countEvents() == 1);
        long id = Db.get(app).queryEvents(-1).get(0).id;
        // The install is still recorded, but no notification is posted under its id.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification("event", (int) id));
    }

    @Test
    public void sixtyMinutesReschedulesTheJob() {
        open();
        activity.findViewById(R.id.row_interval).performClick();
        // Item index 2 of the interval list is expected to be the 60-minute choice.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(60, Prefs.intervalMin(app));
        assertEquals(app.getString(R.string.interval_60), text(R.id.value_interval));
        // 60 minutes × 60_000 ms = 3_600_000 ms, read from the first pending job.
        assertEquals(3_600_000L, app.getSystemService(JobScheduler.class)
                .getAllPendingJobs().get(0).getIntervalMillis());
    }

    @Test
    public void batteryRowShowsStateAsksAndIsReadAgain() {
        open();
        // Battery optimisation starts out not ignored, so the row shows the warning dot.
        assertEquals(R.drawable.dot_warn, dot(R.id.dot_battery));
        assertEquals(app.getString(R.string.perm_battery_off), text(R.id.status_battery));
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.row_battery).performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());

        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Pausing and then resuming makes the screen read the power state again, as when the user
        // returns from the system dialog.
        controller.pause().resume();
        assertEquals(R.drawable.dot_ok, dot(R.id.dot_battery));
        assertEquals(app.getString(R.string.perm_battery_on), text(R.id.status_battery));
    }

    @Test
    public void diagnosticsShowDiagValues() {
        // These values are set before open, so the screen shows them in its first layout.
        Diag.serviceRunning = true;
        Diag.receiverRegistered = true;
        Diag.receiverFlags = "EXPORTED";
        // A lastPollAt of 0 is shown as diag_never.
        Diag.lastPollAt = 0;
        Diag.lastError = "disk full";
        open();
        assertEquals(app.getString(R.string.diag_service, app.getString(R.string.diag_service_on)),
                text(R.id.status_service));
        assertEquals(app.getString(R.string.diag_receiver,
                app.getString(R.string.diag_receiver_on, "EXPORTED")), text(R.id.status_receiver));
        assertEquals(app.getString(R.string.diag_poll, app.getString(R.string.diag_never)),
                text(R.id.status_poll));
        assertEquals(app.getString(R.string.diag_error, "disk full"), text(R.id.status_error));
    }
}
