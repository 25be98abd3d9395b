/*
 * Runs once per process start: creates notification channels, schedules ReconcileJob and
 * WatchdogReceiver, starts MonitorService, then fills in installers and reconciles on a new thread
 * so onCreate returns without waiting.
 */
package ru.lordetix.aum;

import android.app.Application;

/**
 * Точка входа.
 *
 * Первичная сверка с установленными пакетами выполняется на фоновом потоке.
 */
public class App extends Application {

    @Override public void onCreate() {
        super.onCreate();
        Notifier.ensureChannels(this);

        ReconcileJob.schedule(this);
        WatchdogReceiver.schedule(this);
        MonitorService.start(this);

        new Thread(() -> {
            try {
                // Сначала дописываем источник установки старым записям, затем сверка.
                Reconciler.backfillInstallers(this);
                Reconciler.reconcile(this, false);
            } catch (Throwable t) {
                // Any failure, Errors included, is kept only as text in Diag.lastError, and the
                // thread ends without retrying.
                Diag.lastError = "reconcile: " + t;
            }
        }).start();
    }
}
