/*
 * Partial wake locks for background work: hold takes one with a timeout, so a lock that is never
 * dropped still ends; drop releases it when it is still held and accepts null.
 */
package ru.lordetix.aum;

import android.content.Context;
import android.os.PowerManager;

/** Удержание процессора на время фоновой работы. */
final class Wake {

    private static final long TIMEOUT_MS = 60 * 1000L;

    private Wake() {}

    static PowerManager.WakeLock hold(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm == null) return null;
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aum:work");
        wl.acquire(TIMEOUT_MS);
        return wl;
    }

    static void drop(PowerManager.WakeLock wl) {
        if (wl != null && wl.isHeld()) wl.release();
    }
}
