/*
 * Reads package metadata from PackageManager for snapshot and event rows: label, version string,
 * installer package and a PNG icon. It also maps an installer package to a UI label and decodes
 * stored icon bytes back to a Bitmap. Each PackageManager lookup catches its failure and returns a
 * fallback, null or the package name for labels, so callers such as the package receiver get no
 * exception from those lookups.
 */
package ru.lordetix.aum;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.ByteArrayOutputStream;

/**
 * Получение версии, имени, установщика и иконки пакета. Иконка берётся через {@link PackageManager}
 * и кодируется в PNG: в снимок кладём компактные байты, а не битмап.
 */
final class PkgInfo {

    private PkgInfo() {
    }

    /** Читаемая версия: versionName, либо versionCode если имени нет. */
    static String versionOf(PackageInfo pi) {
        if (pi.versionName != null) return pi.versionName;
        // Example: a null versionName with version code 42 gives "42". On API 28+ the long version
        // code is used; below it, the int field is widened to long.
        return String.valueOf(Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode);
    }

    /** Версия пакета по имени или null. */
    static String versionOf(Context ctx, String pkg) {
        try {
            return versionOf(ctx.getPackageManager().getPackageInfo(pkg, 0));
        } catch (Exception ignored) {
            // Covers a package that is not installed or is already gone; callers then store null
            // as the version.
            return null;
        }
    }

    /** Отображаемое имя приложения или имя пакета, если имени нет. */
    static String labelOf(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            CharSequence l = pm.getApplicationLabel(ai);
            return l != null ? l.toString() : pkg;
        } catch (Exception e) {
            // When the lookup fails, for example for an uninstalled package, the package name
            // stands in as the label.
            return pkg;
        }
    }

    /**
     * Пакет-установщик или null, если получить его не удалось.
     *
     * <ul>
     *   <li>API &gt;= 30 — {@code getInstallSourceInfo()}: initiating-package-name, а если его нет —
     *       installing-package-name.</li>
     *   <li>API &lt; 30 — {@code getInstallerPackageName()}.</li>
     * </ul>
     *
     * <p>Ловится {@link Throwable}, а не только {@link Exception}: любой сбой даёт null.
     */
    static String installerOf(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            if (Build.VERSION.SDK_INT >= 30) {
                InstallSourceInfo info = pm.getInstallSourceInfo(pkg);
                if (info == null) return null;
                String initiating = info.getInitiatingPackageName();
                return initiating != null ? initiating : info.getInstallingPackageName();
            }
            return pm.getInstallerPackageName(pkg);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Человекочитаемый источник установки для UI:
     * <ul>
     *   <li>{@code com.android.vending} → Google Play</li>
     *   <li>системный установщик пакетов (com.google.android.packageinstaller /
     *       com.android.packageinstaller) → APK</li>
     *   <li>{@code com.android.shell} → ADB</li>
     *   <li>Amazon, Huawei AppGallery, Galaxy Store, Xiaomi GetApps — названия магазинов</li>
     *   <li>null или пусто → «неизвестно»</li>
     *   <li>иначе — отображаемое имя пакета-установщика</li>
     * </ul>
     */
    static String installerLabel(Context ctx, String installerPkg) {
        // Null and empty are treated alike. Known packages are matched by exact string. Anything
        // else goes to labelOf, which returns the package name itself if that installer is not
        // installed.
        if (installerPkg == null || installerPkg.isEmpty()) return ctx.getString(R.string.installer_unknown);
        if ("com.android.vending".equals(installerPkg)) return ctx.getString(R.string.src_google_play);
        if ("com.google.android.packageinstaller".equals(installerPkg) || "com.android.packageinstaller".equals(installerPkg))
            return ctx.getString(R.string.src_apk);
        if ("com.android.shell".equals(installerPkg)) return ctx.getString(R.string.src_adb);
        if ("com.amazon.venezia".equals(installerPkg)) return ctx.getString(R.string.src_amazon);
        if ("com.huawei.appmarket".equals(installerPkg)) return ctx.getString(R.string.src_appgallery);
        if ("com.sec.android.app.samsungapps".equals(installerPkg)) return ctx.getString(R.string.src_galaxy_store);
        if ("com.xiaomi.mipicks".equals(installerPkg)) return ctx.getString(R.string.src_getapps);
        return labelOf(ctx, installerPkg);
    }

    /** Иконка пакета, отрисованная в 64dp и сжатая в PNG (byte[]), либо null. */
    static byte[] iconPng(Context ctx, String pkg) {
        try {
            Drawable d = ctx.getPackageManager().getApplicationIcon(pkg);
            if (d == null) return null;
            // The edge is 64 dp in pixels: at density 2.75 it is Math.round(176.0) = 176, giving a
            // 176×176 ARGB bitmap.
            int size = Math.round(64 * ctx.getResources().getDisplayMetrics().density);
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // The drawable is stretched to fill the whole square, whatever its intrinsic size.
            d.setBounds(0, 0, size, size);
            d.draw(canvas);
            ByteArrayOutputStream os = new ByteArrayOutputStream(8192);
            // PNG is lossless, so the quality argument is ignored. The 8 KB initial buffer only
            // sizes the stream, which grows as needed.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            // The bitmap is recycled once encoded; only the byte array leaves the method.
            bmp.recycle();
            return os.toByteArray();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Иконка по уже полученному {@link PackageInfo}. */
    static byte[] iconPng(Context ctx, PackageInfo pi) {
        return iconPng(ctx, pi.packageName);
    }

    /** Декодировать PNG-байты иконки в Bitmap или null. */
    static Bitmap decode(byte[] png) {
        if (png == null) return null;
        try {
            // decodeByteArray returns null for bytes it cannot decode. The catch covers thrown
            // failures such as running out of memory.
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (Throwable t) {
            return null;
        }
    }
}
