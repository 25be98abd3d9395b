/*
 * Tells the screens that the journal changed. notifyChanged may be called from any thread; the
 * listeners are called on the main thread.
 */
package ru.lordetix.aum;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Оповещение об изменении журнала. */
final class MonitorBus {

    interface Listener {
        void onJournalChanged();
    }

    private static final Set<Listener> LISTENERS = new CopyOnWriteArraySet<>();

    private MonitorBus() {}

    static void register(Listener l) { LISTENERS.add(l); }

    static void unregister(Listener l) { LISTENERS.remove(l); }

    static void notifyChanged() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener l : LISTENERS) l.onJournalChanged();
        });
    }
}
