/*
 * Turns package broadcasts into journal events. onReceive hands the intent and a goAsync result to
 * dispatch. dispatch drops anything without a package: URI, records the action in Diag, and runs
 * the matching handler on a new thread under Reconciler.LOCK while a wake lock is held. Each
 * handler does nothing until the baseline snapshot exists, or when an event of the same type
 * already lies within a minute. Otherwise it updates or deletes the snapshot, inserts an event
 * row, then notifies Notifier, MonitorBus and the widget.
 */
package ru.lordetix.aum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

/**
 * Ловит установки, обновления и удаления пакетов по системным рассылкам.
 * ADDED/REMOVED с EXTRA_REPLACING=true — промежуточные шаги обновления и пропускаются;
 * обновление пишется по PACKAGE_REPLACED, окончательное удаление — по PACKAGE_FULLY_REMOVED
 * или PACKAGE_REMOVED без EXTRA_REPLACING. Данные о пакете берутся не из интента,
 * а из PackageManager и сохранённого снимка.
 *
 * Дедуп: событие того же типа для пакета в пределах минуты повторно не пишется.
 */
public class PackageEventReceiver extends BroadcastReceiver {

    /**
     * Half-width of the dedup window: duplicate checks from now minus to now plus 60 000 ms, a
     * two-minute span in all.
     */
    private static final long DEDUP_MS = 60 * 1000L;

    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        // goAsync keeps the broadcast open after onReceive returns, so dispatch must call finish
        // on it on every path. It does so on early exit and in the worker's finally.
        dispatch(ctx, intent, goAsync());
    }

    /**
     * Обработка PACKAGE_ADDED/REPLACED/REMOVED/FULLY_REMOVED с data = "package:NAME", иначе no-op.
     * Работа идёт в отдельном потоке; {@code pending} (если есть) завершается по её окончании.
     */
    static void dispatch(final Context ctx, final Intent intent,
                          final BroadcastReceiver.PendingResult pending) {
        final String action = intent == null ? null : intent.getAction();
        final Uri data = intent == null ? null : intent.getData();
        // Only package: URIs carry the package name in their scheme-specific part. For any other
        // intent the pending result is finished at once, so the broadcast is not left open.
        if (action == null || data == null || !"package".equals(data.getScheme())) {
            if (pending != null) pending.finish();
            return;
        }
        final String name = data.getSchemeSpecificPart();
        // Defaults to false, so a broadcast without the extra counts as a standalone add or
        // remove.
        final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        Diag.lastBroadcast = action;
        Diag.lastBroadcastAt = System.currentTimeMillis();
        new Thread() {
            @Override
            public void run() {
                final PowerManager.WakeLock wl = Wake.hold(ctx);
                try {
                    // Общая блокировка с Reconciler: снимок и журнал меняются согласованно.
                    synchronized (Reconciler.LOCK) {
                        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                            handleAdded(ctx, name, replacing);
                        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                            handleRemoved(ctx, name, replacing);
                        } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
                            // FULLY_REMOVED passes replacing=false, so it is logged as a removal
                            // whenever the baseline and dedup checks allow it.
                            handleRemoved(ctx, name, false);
                        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                            handleReplaced(ctx, name);
                        }
                    }
                } catch (Throwable t) {
                    // Failures of any kind, Errors included, are stored in Diag instead of ending
                    // the thread with an exception. The finally block still drops the wake lock
                    // and finishes the broadcast.
                    Diag.lastError = action + ": " + t;
                } finally {
                    Wake.drop(wl);
                    if (pending != null) pending.finish();
                }
            }
        }.start();
    }

    /** Есть ли уже событие этого типа для пакета в ±окне вокруг now. */
    private static boolean duplicate(Context ctx, String pkg, int type) {
        long now = System.currentTimeMillis();
        // Example: at now=1 000 000 the query covers 940 000 to 1 060 000. A PACKAGE_REMOVED
        // followed by a PACKAGE_FULLY_REMOVED for the same package, both TYPE_REMOVED, therefore
        // yields one row.
        return Db.get(ctx).hasEvent(pkg, type, now - DEDUP_MS, now + DEDUP_MS);
    }

    private static void handleAdded(Context ctx, String pkg, boolean replacing) {
        // Промежуточный шаг обновления, не самостоятельное событие.
        if (replacing) return;
        Db db = Db.get(ctx);
        if (!db.baselineDone()) return;     // до базового снимка события не пишем
        if (duplicate(ctx, pkg, EventRow.TYPE_INSTALLED)) return;
        String app = PkgInfo.labelOf(ctx, pkg);
        String ver = PkgInfo.versionOf(ctx, pkg);
        byte[] icon = PkgInfo.iconPng(ctx, pkg);
        String src = PkgInfo.installerOf(ctx, pkg);
        // The snapshot is refreshed before the event is written, so a later update can read this
        // version as its old one.
        db.upsertSnapshot(pkg, app, ver, icon, src);
        EventRow ev = new EventRow();
        ev.type = EventRow.TYPE_INSTALLED;
        ev.pkg = pkg;
        ev.app = app;
        ev.newVer = ver;
        ev.icon = icon;
        ev.installer = src;
        ev.id = db.insertEvent(ev.type, ev.pkg, ev.app, ev.oldVer, ev.newVer, ev.icon, ev.installer);
        Notifier.notifyEvent(ctx, ev);
        MonitorBus.notifyChanged();
        WidgetProvider.notifyData(ctx);
    }

    private static void handleRemoved(Context ctx, String pkg, boolean replacing) {
        // Старая версия уходит ради новой — это часть обновления, не удаление.
        if (replacing) return;
        Db db = Db.get(ctx);
        if (!db.baselineDone()) return;
        if (duplicate(ctx, pkg, EventRow.TYPE_REMOVED)) return;
        // Данные берём из снимка до его стирания (имя/версия/иконка/источник ушедшего пакета).
        Db.SnapRow old = db.getSnapshot(pkg);
        String app = old != null ? old.app : pkg;
        String ver = old != null ? old.ver : null;
        byte[] icon = old != null ? old.icon : null;
        String src = old != null ? old.installer : null;
        db.deleteSnapshot(pkg);
        EventRow ev = new EventRow();
        ev.type = EventRow.TYPE_REMOVED;
        ev.pkg = pkg;
        ev.app = app;
        ev.oldVer = ver;
        ev.icon = icon;
        ev.installer = src;
        ev.id = db.insertEvent(ev.type, ev.pkg, ev.app, ev.oldVer, ev.newVer, ev.icon, ev.installer);
        Notifier.notifyEvent(ctx, ev);
        MonitorBus.notifyChanged();
        WidgetProvider.notifyData(ctx);
    }

    /** Обновление пакета: старая версия из снимка, новая — из PackageManager. */
    private static void handleReplaced(Context ctx, String pkg) {
        Db db = Db.get(ctx);
        if (!db.baselineDone()) return;
        if (duplicate(ctx, pkg, EventRow.TYPE_UPDATED)) return;
        // The old version is read before upsertSnapshot overwrites it; with no snapshot, oldVer
        // stays null.
        Db.SnapRow old = db.getSnapshot(pkg);
        String was = old != null ? old.ver : null;
        String app = PkgInfo.labelOf(ctx, pkg);
        String now = PkgInfo.versionOf(ctx, pkg);
        byte[] icon = PkgInfo.iconPng(ctx, pkg);
        String src = PkgInfo.installerOf(ctx, pkg);
        db.upsertSnapshot(pkg, app, now, icon, src);
        EventRow ev = new EventRow();
        ev.type = EventRow.TYPE_UPDATED;
        ev.pkg = pkg;
        ev.app = app;
        ev.oldVer = was;
        ev.newVer = now;
        ev.icon = icon;
        ev.installer = src;
        ev.id = db.insertEvent(ev.type, ev.pkg, ev.app, ev.oldVer, ev.newVer, ev.icon, ev.installer);
        Notifier.notifyEvent(ctx, ev);
        MonitorBus.notifyChanged();
        WidgetProvider.notifyData(ctx);
    }
}
