package ru.lordetix.aum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    private Application app;

    @Before
    public void started() {
        app = RuntimeEnvironment.getApplication();
        await(() -> Db.get(app).baselineDone());
        synchronized (Reconciler.LOCK) { }
    }

    @After
    public void reset() throws Exception {
        Field f = Db.class.getDeclaredField("sInst");
        f.setAccessible(true);
        f.set(null, null);
    }

    static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static PackageInfo install(String pkg, String ver) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = ver;
        pi.firstInstallTime = pi.lastUpdateTime = System.currentTimeMillis();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(pi);
        return pi;
    }

    static void broadcast(String action, String pkg) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartSetsUpMonitoring() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(Notifier.CH_EVENTS));
        assertNotNull(nm.getNotificationChannel(Notifier.CH_MONITOR));
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), svc.getComponent().getClassName());
    }

    @Test
    public void installBroadcastThroughServiceReceiverIsRecorded() {
        Robolectric.buildService(MonitorService.class).create();
        assertTrue(Diag.receiverRegistered);
        install("com.example.one", "1.0");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.one");
        await(() -> Db.get(app).countEvents() == 1);
        synchronized (Reconciler.LOCK) { }
        List<EventRow> rows = Db.get(app).queryEvents(-1);
        assertEquals(1, rows.size());
        assertEquals(EventRow.TYPE_INSTALLED, rows.get(0).type);
        assertEquals("1.0", rows.get(0).newVer);
        assertNotNull(Db.get(app).getSnapshot("com.example.one"));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification("event", (int) rows.get(0).id));
    }
}
