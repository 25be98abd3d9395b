/*
 * Compares the installed packages with the snapshot, under the lock that PackageEventReceiver
 * shares, and writes what no broadcast reported. The first run only takes the baseline. Later runs
 * write installs at firstInstallTime, updates at lastUpdateTime and removals at the time of the
 * check, each unless an event of that type already lies near that time. Two once-only passes: the
 * installer back-fill of old snapshot rows, and the retro pass, which with usage access writes the
 * removals that the usage data shows from before the baseline.
 */
package ru.lordetix.aum;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Сверка установленных пакетов со снимком. */
final class Reconciler {

    /** Общая блокировка с PackageEventReceiver: снимок и журнал меняются согласованно. */
    static final Object LOCK = new Object();

    /** Окно, в котором событие того же типа считается уже записанным рассылкой. */
    private static final long DEDUP_MS = 60 * 1000L;

    /** Глубина ретро-досчёта по данным об использовании. */
    private static final long RETRO_MS = 30L * 24 * 60 * 60 * 1000;

    private Reconciler() {}

    /** Однократно дописывает источник установки строкам снимка, где его нет. */
    static void backfillInstallers(Context ctx) {
        synchronized (LOCK) {
            Db db = Db.get(ctx);
            if (db.installerBackfillDone()) return;
            for (Db.SnapRow r : db.getSnapshot().values()) {
                if (r.installer != null) continue;
                String src = PkgInfo.installerOf(ctx, r.pkg);
                if (src != null) db.upsertSnapshot(r.pkg, r.app, r.ver, r.icon, src);
            }
            db.setInstallerBackfillDone();
        }
    }

    /**
     * Сверка. {@code notify} — уведомлять о найденных изменениях: так делает периодическая задача;
     * сверка при старте процесса пишет их в журнал молча, ведь они могли случиться давно.
     */
    static void reconcile(Context ctx, boolean notify) {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            Diag.lastPollAt = now;
            try {
                Db db = Db.get(ctx);
                List<PackageInfo> installed = ctx.getPackageManager().getInstalledPackages(0);
                List<EventRow> written = new ArrayList<>();
                if (!db.baselineDone()) {
                    for (PackageInfo pi : installed) snapshot(ctx, db, pi);
                    db.setBaselineDone();
                } else {
                    compare(ctx, db, installed, db.getLastSeen(), now, written);
                }
                if (!db.retroDone() && usageAccess(ctx)) {
                    retro(ctx, db, installed, now, written);
                    db.setRetroDone();
                }
                db.setLastSeen(now);
                for (EventRow ev : written) {
                    if (notify && !ev.fromUsageData) Notifier.notifyEvent(ctx, ev);
                }
                if (!written.isEmpty()) {
                    MonitorBus.notifyChanged();
                    WidgetProvider.notifyData(ctx);
                }
            } catch (Throwable t) {
                Diag.lastError = "reconcile: " + t;
            }
        }
    }

    private static void compare(Context ctx, Db db, List<PackageInfo> installed, long lastSeen,
                                long now, List<EventRow> written) {
        Map<String, Db.SnapRow> snap = db.getSnapshot();
        for (PackageInfo pi : installed) {
            Db.SnapRow old = snap.remove(pi.packageName);
            String ver = PkgInfo.versionOf(pi);
            if (old == null) {
                EventRow ev = snapshot(ctx, db, pi);
                ev.type = EventRow.TYPE_INSTALLED;
                ev.ts = pi.firstInstallTime;
                ev.newVer = ver;
                write(db, ev, ev.ts - DEDUP_MS, now, written);
            } else if (!ver.equals(old.ver)) {
                EventRow ev = snapshot(ctx, db, pi);
                ev.type = EventRow.TYPE_UPDATED;
                ev.ts = pi.lastUpdateTime;
                ev.oldVer = old.ver;
                ev.newVer = ver;
                write(db, ev, ev.ts - DEDUP_MS, now, written);
            }
        }
        // Что осталось в снимке, больше не установлено.
        for (Db.SnapRow gone : snap.values()) {
            db.deleteSnapshot(gone.pkg);
            EventRow ev = new EventRow();
            ev.type = EventRow.TYPE_REMOVED;
            ev.ts = now;
            ev.pkg = gone.pkg;
            ev.app = gone.app;
            ev.oldVer = gone.ver;
            ev.icon = gone.icon;
            ev.installer = gone.installer;
            write(db, ev, lastSeen - DEDUP_MS, now, written);
        }
    }

    /** Удаления до базового снимка: пакеты из данных об использовании, которых нет ни в системе, ни в снимке. */
    private static void retro(Context ctx, Db db, List<PackageInfo> installed, long now,
                              List<EventRow> written) {
        UsageStatsManager usm = ctx.getSystemService(UsageStatsManager.class);
        if (usm == null) return;
        Set<String> present = new HashSet<>(db.getSnapshot().keySet());
        for (PackageInfo pi : installed) present.add(pi.packageName);
        Map<String, Long> lastUsed = new HashMap<>();
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - RETRO_MS, now);
        if (stats != null) for (UsageStats s : stats) {
            if (present.contains(s.getPackageName()) || s.getLastTimeUsed() <= 0) continue;
            lastUsed.merge(s.getPackageName(), s.getLastTimeUsed(), Math::max);
        }
        for (Map.Entry<String, Long> e : lastUsed.entrySet()) {
            EventRow ev = new EventRow();
            ev.type = EventRow.TYPE_REMOVED;
            ev.ts = e.getValue();
            ev.pkg = e.getKey();
            ev.app = e.getKey();
            ev.fromUsageData = true;
            write(db, ev, ev.ts - DEDUP_MS, now, written);
        }
    }

    /** Обновляет строку снимка по пакету и возвращает событие с его данными. */
    private static EventRow snapshot(Context ctx, Db db, PackageInfo pi) {
        EventRow ev = new EventRow();
        ev.pkg = pi.packageName;
        ev.app = PkgInfo.labelOf(ctx, pi.packageName);
        ev.icon = PkgInfo.iconPng(ctx, pi);
        ev.installer = PkgInfo.installerOf(ctx, pi.packageName);
        db.upsertSnapshot(ev.pkg, ev.app, PkgInfo.versionOf(pi), ev.icon, ev.installer);
        return ev;
    }

    private static void write(Db db, EventRow ev, long from, long to, List<EventRow> written) {
        if (db.hasEvent(ev.pkg, ev.type, from, to)) return;
        ev.id = db.insertEventAt(ev.type, ev.ts, ev.pkg, ev.app, ev.oldVer, ev.newVer, ev.icon, ev.installer);
        written.add(ev);
    }

    /** Выдан ли доступ к истории использования. */
    static boolean usageAccess(Context ctx) {
        AppOpsManager ops = ctx.getSystemService(AppOpsManager.class);
        return ops != null && ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), ctx.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
