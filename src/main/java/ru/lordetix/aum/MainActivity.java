/*
 * The journal screen: events from Db in EventAdapter, loaded off the main thread and reloaded when
 * MonitorBus reports a change while the screen is shown. The menu filters by type, exports the rows
 * shown as CSV into Downloads, clears the journal after a confirmation, opens the settings and
 * shows the about dialog. A banner names the first problem found (notifications off, battery
 * optimisation on) and a tap asks for its fix.
 */
package ru.lordetix.aum;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Журнал событий. */
public class MainActivity extends Activity implements MonitorBus.Listener {

    private static final int REQ_STORAGE = 2;

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private EventAdapter adapter;
    private View banner;
    /** Тип событий в списке; -1 — все. */
    private int filter = -1;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        setActionBar(findViewById(R.id.toolbar));
        Bars.apply(this);
        adapter = new EventAdapter(this);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.empty));
        list.setOnItemClickListener((parent, view, pos, id) ->
                openAppInfo(((EventRow) adapter.getItem(pos)).pkg));
        banner = findViewById(R.id.banner_problem);

        // Один раз при первом запуске просим исключение из оптимизации батареи.
        if (!Prefs.batteryAsked(this)) {
            Prefs.setBatteryAsked(this, true);
            if (!BatteryOpt.isIgnoring(this)) BatteryOpt.request(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MonitorBus.register(this);
        reload();
        showBanner();
    }

    @Override
    protected void onPause() {
        MonitorBus.unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        io.shutdown();
        super.onDestroy();
    }

    @Override
    public void onJournalChanged() {
        reload();
    }

    private void reload() {
        final int type = filter;
        io.execute(() -> {
            List<EventRow> rows = Db.get(this).queryEvents(type);
            runOnUiThread(() -> adapter.setData(rows));
        });
    }

    private void openAppInfo(String pkg) {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + pkg)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.app_info_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void showBanner() {
        boolean notifOff = !Notifier.enabled(this);
        boolean batteryOn = !BatteryOpt.isIgnoring(this);
        banner.setVisibility(notifOff || batteryOn ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.banner_title)).setText(
                notifOff ? R.string.banner_notif_title : R.string.banner_battery_title);
        ((TextView) findViewById(R.id.banner_text)).setText(
                notifOff ? R.string.banner_notif_text : R.string.banner_battery_text);
        banner.setOnClickListener(v -> {
            if (notifOff) Notifier.askEnable(this);
            else BatteryOpt.request(this);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(filterItem()).setChecked(true);
        return true;
    }

    private int filterItem() {
        if (filter == EventRow.TYPE_INSTALLED) return R.id.filter_installed;
        if (filter == EventRow.TYPE_UPDATED) return R.id.filter_updated;
        if (filter == EventRow.TYPE_REMOVED) return R.id.filter_removed;
        return R.id.filter_all;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.filter_all) filter = -1;
        else if (id == R.id.filter_installed) filter = EventRow.TYPE_INSTALLED;
        else if (id == R.id.filter_updated) filter = EventRow.TYPE_UPDATED;
        else if (id == R.id.filter_removed) filter = EventRow.TYPE_REMOVED;
        else if (id == R.id.export) export();
        else if (id == R.id.settings) startActivity(new Intent(this, SettingsActivity.class));
        else if (id == R.id.clear) confirmClear();
        else if (id == R.id.about) showAbout();
        else return super.onOptionsItemSelected(item);
        if (item.getGroupId() == R.id.filter_group) {
            item.setChecked(true);
            reload();
        }
        return true;
    }

    private void export() {
        if (Build.VERSION.SDK_INT < 30 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
            return;
        }
        final List<EventRow> rows = new ArrayList<>(adapter.getData());
        io.execute(() -> {
            String name = "aum-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".csv";
            try {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                dir.mkdirs();
                try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, name)),
                        StandardCharsets.UTF_8)) {
                    writeCsv(w, rows);
                }
                runOnUiThread(() -> new AlertDialog.Builder(this)
                        .setTitle(R.string.export_done)
                        .setMessage(getString(R.string.export_saved_to,
                                getString(R.string.export_dir_downloads), name))
                        .setPositiveButton(android.R.string.ok, null)
                        .show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.export_failed,
                        e.getMessage()), Toast.LENGTH_LONG).show());
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code == REQ_STORAGE && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) export();
    }

    private void writeCsv(Writer w, List<EventRow> rows) throws java.io.IOException {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        w.write("time,type,package,app,old_version,new_version,installer\n");
        for (EventRow r : rows) {
            String type = getString(r.type == EventRow.TYPE_UPDATED ? R.string.type_updated
                    : r.type == EventRow.TYPE_REMOVED ? R.string.type_removed : R.string.type_installed);
            String[] cells = {f.format(new Date(r.ts)), type, r.pkg, r.app, r.oldVer, r.newVer, r.installer};
            for (int i = 0; i < cells.length; i++) {
                if (i > 0) w.write(',');
                w.write('"' + (cells[i] == null ? "" : cells[i].replace("\"", "\"\"")) + '"');
            }
            w.write('\n');
        }
    }

    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.clear_title)
                .setMessage(R.string.clear_message)
                .setPositiveButton(R.string.clear_ok, (d, which) -> io.execute(() -> {
                    Db.get(this).clearEvents();
                    MonitorBus.notifyChanged();
                    WidgetProvider.notifyData(this);
                }))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showAbout() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_text) + "\n\n"
                        + getString(R.string.app_version, PkgInfo.versionOf(this, getPackageName())))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
