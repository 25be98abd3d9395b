/*
 * Checks and requests this app's exemption from battery optimization through PowerManager and the
 * Settings intents. Both methods swallow every failure, and neither reports back whether the user
 * granted the exemption.
 */
package ru.lordetix.aum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/** Доступ к исключению из оптимизации батареи. */
public final class BatteryOpt {

    private BatteryOpt() {}

    public static boolean isIgnoring(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A null PowerManager gives false, which the caller reads as not exempt.
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable t) {
            return true; // не смогли проверить -> не дёргаем пользователя
        }
    }

    /** Прямой диалог; при ошибке — общий экран списка. */
    public static void request(Activity activity) {
        try {
            // The package: URI opens the dialog for this app's own exemption.
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Throwable t) {
            try {
                // The fallback opens the general list, where the user must find the app; if that
                // also fails, the request does nothing.
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Throwable ignored) {}
        }
    }
}
