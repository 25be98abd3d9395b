/*
 * Stores the per-type notification toggles, the check interval and a battery-prompt flag in the
 * private "settings" SharedPreferences file. Each getter supplies its own default, and each setter
 * writes asynchronously with apply.
 */
package ru.lordetix.aum;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Общие настройки в SharedPreferences: включатели уведомлений по типу события и интервал проверки.
 */
public final class Prefs {

    private Prefs() {
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Включено ли уведомление для типа события: 1=обновление, 2=удаление, иначе — установка. */
    public static boolean notifyType(Context ctx, int type) {
        // Any type other than an update or a removal, TYPE_INSTALLED included, reads the install
        // key. All three default to on.
        if (type == EventRow.TYPE_UPDATED) return sp(ctx).getBoolean("notify_updated", true);
        if (type == EventRow.TYPE_REMOVED) return sp(ctx).getBoolean("notify_removed", true);
        return sp(ctx).getBoolean("notify_installed", true);
    }

    public static void setNotifyType(Context ctx, int type, boolean on) {
        String key;
        if (type == EventRow.TYPE_UPDATED) key = "notify_updated";
        else if (type == EventRow.TYPE_REMOVED) key = "notify_removed";
        else key = "notify_installed";
        sp(ctx).edit().putBoolean(key, on).apply();
    }

    /** Интервал проверки в минутах: 15 / 30 / 60. По умолчанию 15. */
    public static int intervalMin(Context ctx) {
        int v = sp(ctx).getInt("interval_min", 15);
        // Only 15, 30 or 60 pass; a stored 45 reads back as 15.
        return (v == 15 || v == 30 || v == 60) ? v : 15;
    }

    public static void setIntervalMin(Context ctx, int min) {
        // The value is written unchecked; intervalMin filters it on read.
        sp(ctx).edit().putInt("interval_min", min).apply();
    }

    /** Спрашивали ли уже пользователя об ограничениях батареи. */
    public static boolean batteryAsked(Context ctx) {
        return sp(ctx).getBoolean("battery_asked", false);
    }

    public static void setBatteryAsked(Context ctx, boolean v) {
        sp(ctx).edit().putBoolean("battery_asked", v).apply();
    }
}
