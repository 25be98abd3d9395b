/*
 * The settings screen: per-type notification switches, the check interval (which reschedules
 * ReconcileJob), permission rows with a status dot each and a tap that asks for the permission, and
 * diagnostics from Diag. States are read again whenever the screen comes back.
 */
package ru.lordetix.aum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

/** Настройки. */
public class SettingsActivity extends Activity {

    private static final int[] TYPES = {EventRow.TYPE_INSTALLED, EventRow.TYPE_UPDATED, EventRow.TYPE_REMOVED};
    private static final int[] SWITCHES = {R.id.sw_installed, R.id.sw_updated, R.id.sw_removed};
    private static final int[] MINUTES = {15, 30, 60};
    private static final int[] MINUTE_LABELS = {R.string.interval_15, R.string.interval_30, R.string.interval_60};

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_settings);
        setActionBar(findViewById(R.id.toolbar));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Bars.apply(this);
        for (int i = 0; i < TYPES.length; i++) {
            final int type = TYPES[i];
            Switch sw = findViewById(SWITCHES[i]);
            sw.setChecked(Prefs.notifyType(this, type));
            sw.setOnCheckedChangeListener((b, on) -> Prefs.setNotifyType(this, type, on));
        }
        findViewById(R.id.row_interval).setOnClickListener(v -> chooseInterval());
        findViewById(R.id.row_notif).setOnClickListener(v -> Notifier.askEnable(this));
        findViewById(R.id.row_battery).setOnClickListener(v -> BatteryOpt.request(this));
        findViewById(R.id.row_usage).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.usage_dialog_title)
                .setMessage(R.string.usage_dialog_message)
                .setPositiveButton(R.string.usage_dialog_grant, (d, w) ->
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)))
                .setNegativeButton(R.string.usage_dialog_later, null)
                .show());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((TextView) findViewById(R.id.value_interval)).setText(MINUTE_LABELS[intervalIndex()]);
        showPerm(R.id.dot_notif, R.id.status_notif, Notifier.enabled(this),
                R.string.perm_notif_on, R.string.perm_notif_off);
        showPerm(R.id.dot_battery, R.id.status_battery, BatteryOpt.isIgnoring(this),
                R.string.perm_battery_on, R.string.perm_battery_off);
        showPerm(R.id.dot_usage, R.id.status_usage, Reconciler.usageAccess(this),
                R.string.perm_usage_on, R.string.perm_usage_off);
        showDiag();
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    private int intervalIndex() {
        int min = Prefs.intervalMin(this);
        for (int i = 0; i < MINUTES.length; i++) if (MINUTES[i] == min) return i;
        return 0;
    }

    private void chooseInterval() {
        String[] labels = new String[MINUTE_LABELS.length];
        for (int i = 0; i < labels.length; i++) labels[i] = getString(MINUTE_LABELS[i]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.interval_title)
                .setSingleChoiceItems(labels, intervalIndex(), (d, which) -> {
                    Prefs.setIntervalMin(this, MINUTES[which]);
                    ReconcileJob.schedule(this);
                    ((TextView) findViewById(R.id.value_interval)).setText(MINUTE_LABELS[which]);
                    d.dismiss();
                })
                .show();
    }

    private void showPerm(int dot, int status, boolean ok, int on, int off) {
        ((ImageView) findViewById(dot)).setImageResource(ok ? R.drawable.dot_ok : R.drawable.dot_warn);
        ((TextView) findViewById(status)).setText(ok ? on : off);
    }

    private void showDiag() {
        text(R.id.status_android, getString(R.string.diag_android, Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        text(R.id.status_service, getString(R.string.diag_service, getString(
                Diag.serviceRunning ? R.string.diag_service_on : R.string.diag_service_off)));
        text(R.id.status_receiver, getString(R.string.diag_receiver, Diag.receiverRegistered
                ? getString(R.string.diag_receiver_on, Diag.receiverFlags)
                : getString(R.string.diag_receiver_off)));
        text(R.id.status_broadcast, Diag.lastBroadcastAt == 0 ? getString(R.string.diag_broadcast_never)
                : getString(R.string.diag_broadcast, Diag.lastBroadcast, TimeUtil.fmt(this, Diag.lastBroadcastAt)));
        text(R.id.status_poll, getString(R.string.diag_poll, Diag.lastPollAt == 0
                ? getString(R.string.diag_never) : TimeUtil.fmt(this, Diag.lastPollAt)));
        text(R.id.status_error, getString(R.string.diag_error, Diag.lastError.isEmpty()
                ? getString(R.string.diag_none) : Diag.lastError));
    }

    private void text(int id, String s) {
        ((TextView) findViewById(id)).setText(s);
    }
}
