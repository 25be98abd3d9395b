/*
 * Runs Reconciler.reconcile periodically under JobScheduler. schedule builds a persisted periodic
 * job from the interval in Prefs, and onStartJob runs one reconcile on a worker thread, then
 * reports completion. Calling schedule again with the same job id replaces the earlier job, so a
 * changed interval takes effect that way.
 */
package ru.lordetix.aum;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Периодическая фоновая сверка через {@link android.app.job.JobScheduler}. Интервал берётся из
 * {@link Prefs#intervalMin}; сама работа — {@link Reconciler#reconcile}.
 */
public class ReconcileJob extends JobService {

    /**
     * A fixed id makes rescheduling replace the one job instead of adding another.
     */
    private static final int JOB_ID = 1001;

    /** Поставить (или перепланировать с новым интервалом) периодическую задачу. */
    static void schedule(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Example: 30 minutes gives 30 × 60 × 1000 = 1 800 000 ms.
            long ms = Prefs.intervalMin(ctx) * 60 * 1000L;
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, ReconcileJob.class))
                    .setPeriodic(ms)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .build());
        } catch (Throwable ignored) {
            // Планирование не удалось — остаются другие пути обнаружения.
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Reconciler.reconcile(ReconcileJob.this, true);
                } catch (Throwable t) {
                    // Ошибка сверки не должна мешать завершению задачи.
                }
                // Reached after success or failure alike. Passing false asks for no retry with
                // backoff.
                jobFinished(params, false);
            }
        }.start();
        return true; // работа асинхронна; jobFinished() вызывается по завершении
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Повторно не планируем: следующий периодический запуск сделает сверку.
        return false;
    }
}
