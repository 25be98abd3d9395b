/*
 * Checks monitoring from start to end. App start-up creates two notification channels, schedules
 * one job and starts the service. The service's receiver turns package broadcasts into journal
 * events, snapshots and notifications. Reconciler.reconcile records the changes that no broadcast
 * reported. Package changes are simulated with Started.install and the PackageManager shadow and
 * then broadcast. Because the work runs off the test thread, tests await the event count, or sleep
 * briefly before checking that nothing more was written.
 */
package ru.lordetix.aum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

public class MonitoringTest extends Started {

    private List<EventRow> events() {
        // The empty synchronized block blocks until any reconcile that holds Reconciler.LOCK has
        // released it, so the query sees that reconcile's writes; rows come back newest first.
        synchronized (Reconciler.LOCK) { }
        return Db.get(app).queryEvents(-1);
    }

    @Test
    public void appStartSetsUpMonitoring() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(Notifier.CH_EVENTS));
        assertNotNull(nm.getNotificationChannel(Notifier.CH_MONITOR));
        // App start-up leaves exactly one pending job.
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), svc.getComponent().getClassName());
        // The watchdog's alarm starts the service again while it is not running.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        // The alarm's PendingIntent is sent by hand; the service start it causes arrives through
        // the main looper, hence the await.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(MonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void installBroadcastThroughServiceReceiverIsRecorded() {
        // runService plays the system creating the service; its create registers the receiver,
        // which Diag reports.
        ServiceController<MonitorService> svc = runService();
        assertTrue(Diag.receiverRegistered);
        install("com.example.one", "1.0");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.one");
        await(() -> Db.get(app).countEvents() == 1);
        List<EventRow> rows = events();
        assertEquals(1, rows.size());
        assertEquals(EventRow.TYPE_INSTALLED, rows.get(0).type);
        assertEquals("1.0", rows.get(0).newVer);
        // A snapshot of the package is stored, and later updates and removals take their old
        // version from it.
        assertNotNull(Db.get(app).getSnapshot("com.example.one"));
        // The notification is tagged "event", and its id is the event's row id cast to int.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification("event", (int) rows.get(0).id));
        // Destroying the service must unregister the receiver.
        svc.destroy();
        assertFalse(Diag.receiverRegistered);
    }

    @Test
    public void updateBroadcastGivesOldAndNewVersion() {
        runService();
        install("com.example.two", "1.0");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.two");
        // The first install has to be recorded before the package is replaced, so that the
        // snapshot holds 1.0 as the old version.
        await(() -> Db.get(app).countEvents() == 1);
        install("com.example.two", "2.0");
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.two");
        await(() -> Db.get(app).countEvents() == 2);
        // Index 0 is the newest row, the update.
        EventRow up = events().get(0);
        assertEquals(EventRow.TYPE_UPDATED, up.type);
        assertEquals("1.0", up.oldVer);
        assertEquals("2.0", up.newVer);
    }

    @Test
    public void removedThenFullyRemovedGiveOneRemoval() throws Exception {
        runService();
        install("com.example.three", "3.1");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.three");
        await(() -> Db.get(app).countEvents() == 1);
        // The package is removed from the shadow before the broadcast, so it is already gone when
        // REMOVED arrives.
        shadowOf(app.getPackageManager()).deletePackage("com.example.three");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.three");
        await(() -> Db.get(app).countEvents() == 2);
        // FULLY_REMOVED follows REMOVED for the same uninstall; after the sleep the count must
        // still be 2, so no second removal was written.
        broadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.three");
        Thread.sleep(200);
        List<EventRow> rows = events();
        assertEquals(2, rows.size());
        assertEquals(EventRow.TYPE_REMOVED, rows.get(0).type);
        // The removal carries the version from the snapshot, and afterwards the snapshot is gone.
        assertEquals("3.1", rows.get(0).oldVer);
        assertNull(Db.get(app).getSnapshot("com.example.three"));
    }

    @Test
    public void reconcileWritesWhatNoBroadcastReported() {
        // No service runs in this test, so only reconcile can notice these packages.
        install("com.example.upd", "1.0");
        install("com.example.gone", "1.0");
        Reconciler.reconcile(app, true);        // both are new: two installs
        assertEquals(2, Db.get(app).countEvents());
        // Installing the same name again replaces the shadow's entry with 1.1, an update that no
        // broadcast reported.
        PackageInfo upd = install("com.example.upd", "1.1");
        shadowOf(app.getPackageManager()).deletePackage("com.example.gone");
        PackageInfo fresh = install("com.example.new", "5");
        Reconciler.reconcile(app, true);
        List<EventRow> rows = events();
        // Two earlier installs plus one update, one removal and one install: 2 + 3 = 5.
        assertEquals(5, rows.size());
        int seen = 0;
        // The three newest rows come from the second reconcile; their order among themselves is
        // not fixed, so each row is matched by its package.
        for (EventRow r : rows.subList(0, 3)) {
            if (r.pkg.equals("com.example.upd")) {
                assertEquals(EventRow.TYPE_UPDATED, r.type);
                assertEquals("1.0", r.oldVer);
                // The update is dated with the package's lastUpdateTime and the new install with
                // its firstInstallTime, not with the moment of the reconcile.
                assertEquals(upd.lastUpdateTime, r.ts);
            } else if (r.pkg.equals("com.example.gone")) {
                assertEquals(EventRow.TYPE_REMOVED, r.type);
            } else {
                assertEquals(EventRow.TYPE_INSTALLED, r.type);
                assertEquals(fresh.firstInstallTime, r.ts);
            }
            seen++;
        }
        assertEquals(3, seen);
        Reconciler.reconcile(app, true);        // nothing changed since
        assertEquals(5, Db.get(app).countEvents());
        // Every reconcile stores its time in Diag.lastPollAt.
        assertTrue(Diag.lastPollAt > 0);
    }

    @Test
    public void replacingStepsAndEventsBeforeBaselineAreNotWritten() throws Exception {
        runService();
        install("com.example.four", "1.0");
        // EXTRA_REPLACING marks ADDED and REMOVED as steps of an update, and neither step may
        // write an event.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.four"))
                .putExtra(Intent.EXTRA_REPLACING, true);
        app.sendBroadcast(added);
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.four"))
                .putExtra(Intent.EXTRA_REPLACING, true);
        app.sendBroadcast(removed);
        // Diag.lastBroadcast shows the receiver has handled the second broadcast; the sleep then
        // lets any write finish before the count is taken.
        await(() -> "android.intent.action.PACKAGE_REMOVED".equals(Diag.lastBroadcast));
        Thread.sleep(200);
        assertEquals(0, events().size());

        // A fresh journal: nothing is written until the first reconcile takes the baseline.
        Db.get(app).getWritableDatabase().delete("meta", null, null);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.four");
        Thread.sleep(200);
        assertEquals(0, events().size());
        // This reconcile takes the baseline: it snapshots com.example.four but writes no install
        // event.
        Reconciler.reconcile(app, false);
        assertEquals(0, events().size());
        assertNotNull(Db.get(app).getSnapshot("com.example.four"));
    }
}
