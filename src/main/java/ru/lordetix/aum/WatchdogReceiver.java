/*
 * Keeps MonitorService alive: schedule sets an inexact repeating alarm that reaches this receiver,
 * and on that alarm or on boot the service is started again when it is not running.
 */
package ru.lordetix.aum;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/** Сторож фоновой службы. */
public class WatchdogReceiver extends BroadcastReceiver {

    private static final long PERIOD_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    static void schedule(Context ctx) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, WatchdogReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + PERIOD_MS, PERIOD_MS, pi);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!Diag.serviceRunning) MonitorService.start(ctx);
    }
}
