/*
 * Keeps history events, the last known state of each package and one-time flags in a SQLite
 * database, reached through one process-wide instance. Flags are k/v strings in meta, where "1"
 * means done. Snapshot rows are keyed by package and replaced whole on upsert. Events are
 * appended, then cut back to the newest MAX_EVENTS after each insert. Event reads join the
 * snapshot, so a missing icon or installer falls back to the package's current snapshot values.
 * Public methods lock on the instance, and the private helpers run only from inside that lock.
 */
package ru.lordetix.aum;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * События, снапшот установленных пакетов и служебные метки — в SQLite.
 *
 * events: ts, pkg, app, type, old/new версия, icon BLOB, installer.
 * snapshot: последнее известное состояние пакета, тоже с installer-ом.
 */
public class Db extends SQLiteOpenHelper {

    /**
     * Cap on stored events, applied by trim after each successful insert, counting newest first by
     * ts and then _id.
     */
    private static final int MAX_EVENTS = 2000;

    /**
     * Created lazily under the class lock in get. It holds the application context, so no Activity
     * is kept alive.
     */
    private static Db sInst;

    public static synchronized Db get(Context ctx) {
        if (sInst == null) sInst = new Db(ctx.getApplicationContext());
        return sInst;
    }

    private Db(Context ctx) {
        // Schema version 2: databases created at version 1 get the installer columns in onUpgrade.
        super(ctx, "history.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase d) {
        // A fresh install creates the version 2 tables directly, installer columns included, so
        // onUpgrade never runs for it.
        d.execSQL("CREATE TABLE events(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER NOT NULL, " +
                "pkg TEXT NOT NULL, app TEXT NOT NULL, type INTEGER NOT NULL, " +
                "over TEXT, nver TEXT, icon BLOB, installer TEXT)");
        d.execSQL("CREATE TABLE snapshot(pkg TEXT PRIMARY KEY, app TEXT NOT NULL, " +
                "ver TEXT NOT NULL, icon BLOB, installer TEXT)");
        d.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase d, int oldV, int newV) {
        if (oldV < 2) {
            // Each ALTER is wrapped on its own, so a column that already exists does not stop the
            // other one from being added.
            try { d.execSQL("ALTER TABLE events ADD COLUMN installer TEXT"); } catch (Throwable t) {}
            try { d.execSQL("ALTER TABLE snapshot ADD COLUMN installer TEXT"); } catch (Throwable t) {}
        }
    }

    // ---------------- meta ----------------

    /** true — если первичный baseline уже снят. */
    public boolean baselineDone() {
        synchronized (this) {
            // If the read fails, the error is recorded and true is returned, so callers treat the
            // baseline as already taken and do not repeat it.
            try { return "1".equals(metaGet("baseline_done")); }
            catch (Throwable t) { Diag.lastError = "baselineDone: " + t; return true; }
        }
    }
    public synchronized void setBaselineDone() { metaPut("baseline_done", "1"); }

    /** true — если ретро-досчёт уже выполнен. */
    public boolean retroDone() {
        synchronized (this) {
            try { return "1".equals(metaGet("retro_done")); }
            catch (Throwable t) { Diag.lastError = "retroDone: " + t; return true; }
        }
    }
    public synchronized void setRetroDone() { metaPut("retro_done", "1"); }

    /** Однократное дозаполнение источника установки (installer) для старых записей. */
    public synchronized boolean installerBackfillDone() {
        // Unlike the two flags above, read errors here are not caught and reach the caller.
        return "1".equals(metaGet("installer_backfill_done"));
    }
    public synchronized void setInstallerBackfillDone() {
        metaPut("installer_backfill_done", "1");
    }

    /** Время последнего наблюдения; 0, если его нет. */
    public synchronized long getLastSeen() {
        String v = metaGet("last_seen");
        if (v == null) return 0;
        // A missing value and an unparsable one both give 0; for example, "abc" gives 0.
        try { return Long.parseLong(v); } catch (NumberFormatException e) { return 0; }
    }
    public synchronized void setLastSeen(long v) { metaPut("last_seen", String.valueOf(v)); }

    private String metaGet(String k) {
        String v = null;
        Cursor c = null;
        try {
            c = getReadableDatabase().query("meta", null, "k=?",
                    new String[]{k}, null, null, null);
            // Returns null when no row has key k; the finally block closes the cursor on every
            // path.
            if (c == null || !c.moveToFirst()) return null;
            int idx = c.getColumnIndex("v");
            if (idx >= 0) v = c.getString(idx);
        } finally { if (c != null) c.close(); }
        return v;
    }

    private void metaPut(String k, String v) {
        ContentValues cv = new ContentValues();
        cv.put("k", k); cv.put("v", v);
        // k is the primary key, so REPLACE keeps one row per key and a repeated set overwrites the
        // old value.
        getWritableDatabase().insertWithOnConflict("meta", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---------------- snapshot ----------------

    public synchronized void upsertSnapshot(String pkg, String app, String ver, byte[] icon, String installer) {
        ContentValues cv = new ContentValues();
        cv.put("pkg", pkg); cv.put("app", app); cv.put("ver", ver); cv.put("icon", icon);
        cv.put("installer", installer);
        // REPLACE swaps the whole row for pkg, so a null icon or installer argument clears what
        // was stored before.
        getWritableDatabase().insertWithOnConflict("snapshot", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteSnapshot(String pkg) {
        getWritableDatabase().delete("snapshot", "pkg=?", new String[]{pkg});
    }

    /** Строка снапшота для одного пакета или null. */
    public synchronized SnapRow getSnapshot(String pkg) {
        Cursor c = null;
        try {
            c = getReadableDatabase().query("snapshot", null, "pkg=?",
                    new String[]{pkg}, null, null, null);
            // Returns null when the package has no row. Columns are then read by position in their
            // declared order: pkg, app, ver, icon, installer.
            if (c == null || !c.moveToFirst()) return null;
            return new SnapRow(pkg, c.getString(1), c.getString(2), c.getBlob(3), c.getString(4));
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Loads every snapshot row into a map keyed by pkg; an empty table gives an empty map, not
     * null.
     */
    public synchronized Map<String, SnapRow> getSnapshot() {
        Map<String, SnapRow> m = new HashMap<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().query("snapshot", null, null, null, null, null, null);
            if (c != null) while (c.moveToNext()) {
                SnapRow r = new SnapRow(c.getString(0), c.getString(1), c.getString(2), c.getBlob(3), c.getString(4));
                m.put(r.pkg, r);
            }
        } finally {
            if (c != null) c.close();
        }
        return m;
    }

    // ---------------- events ----------------

    /** Фильтр по типу либо без фильтра (type < 0). */
    public synchronized List<EventRow> queryEvents(int type) {
        // type is an int, so the fragment is numeric only. For example, 1 gives " WHERE e.type=1",
        // while -1 gives no filter at all.
        String where = type >= 0 ? " WHERE e.type=" + type : "";
        return query(where, "");
    }

    /** Последние limit событий. */
    public synchronized List<EventRow> queryRecent(int limit) {
        // The LIMIT goes after ORDER BY, so queryRecent(50) returns the 50 newest events; in
        // SQLite a negative limit means no limit.
        return query("", " LIMIT " + limit);
    }

    /**
     * Builds one statement from the fixed SELECT, a WHERE fragment and a tail that must fit after
     * ORDER BY, then maps each row to an EventRow.
     */
    private List<EventRow> query(String where, String tail) {
        List<EventRow> list = new ArrayList<>();
        Cursor c = null;
        try {
            // The event's own icon and installer take priority. When they are null, the current
            // snapshot values for that package are used, and with no snapshot row the LEFT JOIN
            // leaves them null.
            String sql = "SELECT e._id, e.ts, e.pkg, e.app, e.type, e.over, e.nver, " +
                    "COALESCE(e.icon, s.icon), COALESCE(e.installer, s.installer) " +
                    "FROM events e LEFT JOIN snapshot s ON s.pkg = e.pkg" +
                    where + " ORDER BY e.ts DESC, e._id DESC" + tail;
            c = getReadableDatabase().rawQuery(sql, null);
            if (c == null) return list;
            while (c.moveToNext()) {
                EventRow r = new EventRow();
                r.id = c.getLong(0);
                r.ts = c.getLong(1);
                r.pkg = c.getString(2);
                r.app = c.getString(3);
                r.type = c.getInt(4);
                r.oldVer = c.getString(5);
                r.newVer = c.getString(6);
                r.icon = c.getBlob(7);
                r.installer = c.getString(8);
                list.add(r);
            }
            return list;
        } finally {
            if (c != null) c.close();
        }
    }

    public synchronized int countEvents() {
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM events", null);
            // Returns 0 when the cursor is null or empty.
            return c != null && c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            if (c != null) c.close();
        }
    }

    public synchronized long insertEvent(int type, String pkg, String app, String oldVer,
                                         String newVer, byte[] icon, String installer) {
        // Stamps the event with the current wall-clock time in milliseconds, then delegates.
        return insertEventAt(type, System.currentTimeMillis(), pkg, app, oldVer, newVer,
                icon, installer);
    }

    /** Событие с заданным временем. */
    public synchronized long insertEventAt(int type, long ts, String pkg, String app,
                                           String oldVer, String newVer, byte[] icon, String installer) {
        ContentValues cv = new ContentValues();
        cv.put("ts", ts);
        cv.put("pkg", pkg);
        cv.put("app", app);
        cv.put("type", type);
        cv.put("over", oldVer);
        cv.put("nver", newVer);
        cv.put("icon", icon);
        cv.put("installer", installer);
        // insert returns -1 on failure; trim is then skipped and -1 goes back to the caller.
        long id = getWritableDatabase().insert("events", null, cv);
        if (id > 0) trim();
        return id;
    }

    /** Оставляет только последние MAX_EVENTS событий. */
    private void trim() {
        // Keeps the MAX_EVENTS rows that come first in the same order the queries use; with 2001
        // rows, the oldest one is deleted. ts comes from the caller, so an event inserted with an
        // old ts into a full table can be deleted straight away.
        getWritableDatabase().execSQL(
                "DELETE FROM events WHERE _id NOT IN " +
                        "(SELECT _id FROM events ORDER BY ts DESC, _id DESC LIMIT " + MAX_EVENTS + ")");
    }

    /** Есть ли уже событие на этот пакет/тип в окне времени. */
    public synchronized boolean hasEvent(String pkg, int type, long fromTs, long toTs) {
        Cursor c = null;
        try {
            // BETWEEN includes both ends, so an event at exactly fromTs or toTs counts; LIMIT 1
            // stops at the first match.
            c = getReadableDatabase().rawQuery(
                    "SELECT 1 FROM events WHERE pkg=? AND type=? AND ts BETWEEN ? AND ? LIMIT 1",
                    new String[]{pkg, String.valueOf(type), String.valueOf(fromTs), String.valueOf(toTs)});
            return c != null && c.moveToFirst();
        } finally {
            if (c != null) c.close();
        }
    }

    public synchronized int clearEvents() {
        // Deletes every event and returns how many were removed; snapshot and meta rows stay.
        return getWritableDatabase().delete("events", null, null);
    }

    /**
     * Holder for one snapshot row as read by getSnapshot; icon and installer may be null.
     */
    public static class SnapRow {
        public String pkg, app, ver, installer;
        public byte[] icon;
        SnapRow(String pkg, String app, String ver, byte[] icon, String installer) {
            this.pkg = pkg; this.app = app; this.ver = ver; this.icon = icon; this.installer = installer;
        }
    }
}
