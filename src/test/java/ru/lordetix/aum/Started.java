/*
 * Base class for the Robolectric tests. Before each test it waits until app start-up has taken the
 * baseline and any reconcile holding Reconciler.LOCK has finished. After each test it drops the Db
 * singleton and resets the Diag flags. The static helpers play the system's part: creating the
 * service, installing a package in the PackageManager shadow, sending package broadcasts, and
 * polling a condition while running the main looper.
 */
package ru.lordetix.aum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What each test starts from: the app created, its start-up reconcile done, Db reset after. */
@RunWith(RobolectricTestRunner.class)
public abstract class Started {

    protected Application app;
    @Before
    public void started() {
        app = RuntimeEnvironment.getApplication();
        // Start-up work runs in the background, so a test only begins once the baseline exists.
        await(() -> Db.get(app).baselineDone());
        // Acquiring the lock and releasing it at once waits out a reconcile that is still running.
        synchronized (Reconciler.LOCK) { }
    }

    @After
    public void reset() throws Exception {
        // Setting the private static sInst to null by reflection makes the next Db.get build a new
        // instance for the next test's application.
        Field f = Db.class.getDeclaredField("sInst");
        f.setAccessible(true);
        f.set(null, null);
        Diag.serviceRunning = false;
        Diag.receiverRegistered = false;
        Diag.lastError = "";
    }

    /** The system's part: it creates the service that App started, which registers the receiver. */
    static ServiceController<MonitorService> runService() {
        return Robolectric.buildService(MonitorService.class).create();
    }

    /**
     * Polls every 10 ms for up to 10 seconds and idles the main looper each round so that posted
     * work runs; on timeout it throws AssertionError.
     */
    static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static PackageInfo install(String pkg, String ver) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = ver;
        // Both timestamps are set to now; tests compare event times against these fields.
        pi.firstInstallTime = pi.lastUpdateTime = System.currentTimeMillis();
        Application app = RuntimeEnvironment.getApplication();
        // Installing a name that is already present replaces its info, which is how tests simulate
        // an update.
        shadowOf(app.getPackageManager()).installPackage(pi);
        return pi;
    }

    static void broadcast(String action, String pkg) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        // Idling the main looper runs the receivers before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
