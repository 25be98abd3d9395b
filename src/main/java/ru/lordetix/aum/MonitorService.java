/*
 * Foreground service that registers PackageEventReceiver at run time, since manifest receivers no
 * longer get most package broadcasts. Diag mirrors whether it runs, whether the receiver is
 * registered and with which flags; onDestroy undoes both.
 */
package ru.lordetix.aum;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

/** Фоновая служба слежения за пакетами. */
public class MonitorService extends Service {

    private static final int NOTIF_ID = 1;

    private PackageEventReceiver receiver;

    static void start(Context ctx) {
        try {
            ctx.startForegroundService(new Intent(ctx, MonitorService.class));
        } catch (Throwable t) {
            Diag.lastError = "service: " + t;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification n = new Notification.Builder(this, Notifier.CH_MONITOR)
                .setSmallIcon(R.drawable.ic_stat_update)
                .setContentTitle(getString(R.string.notif_monitor_title))
                .setContentText(getString(R.string.notif_monitor_text))
                .setContentIntent(Notifier.openJournal(this))
                .setOngoing(true)
                .build();
        startForeground(NOTIF_ID, n);
        Diag.serviceRunning = true;

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_PACKAGE_ADDED);
        f.addAction(Intent.ACTION_PACKAGE_REPLACED);
        f.addAction(Intent.ACTION_PACKAGE_REMOVED);
        f.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        f.addDataScheme("package");
        receiver = new PackageEventReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            // Рассылки о пакетах приходят от системы, то есть извне приложения.
            registerReceiver(receiver, f, Context.RECEIVER_EXPORTED);
            Diag.receiverFlags = "RECEIVER_EXPORTED";
        } else {
            registerReceiver(receiver, f);
            Diag.receiverFlags = "0";
        }
        Diag.receiverRegistered = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (receiver != null) unregisterReceiver(receiver);
        receiver = null;
        Diag.receiverRegistered = false;
        Diag.receiverFlags = "";
        Diag.serviceRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
