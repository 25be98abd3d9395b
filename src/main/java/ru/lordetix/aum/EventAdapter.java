/*
 * Binds the event history to a list view. Each row shows the app name, formatted time, installer
 * label, package, a type chip with version text, and the stored icon. Rows live in the adapter's
 * own list and are replaced whole by setData. Decoded icons are cached by event id, and the cache
 * is cleared on every replacement. Inflated views are reused through a Holder stored in the view's
 * tag.
 */
package ru.lordetix.aum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class EventAdapter extends BaseAdapter {
    private final Context ctx;
    private final LayoutInflater inf;
    private final List<EventRow> data = new ArrayList<>();

    /**
     * The cache counts entries rather than bytes: sizeOf returns 1, so at most 64 drawables are
     * kept whatever their bitmap size.
     */
    private final LruCache<Long, Drawable> iconCache = new LruCache<Long, Drawable>(64) {
        @Override protected int sizeOf(Long k, Drawable v) { return 1; }
    };

    EventAdapter(Context ctx) {
        this.ctx = ctx;
        this.inf = LayoutInflater.from(ctx);
    }

    void setData(List<EventRow> rows) {
        data.clear();
        // A null list empties the adapter.
        if (rows != null) data.addAll(rows);
        iconCache.evictAll();
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list; changes made through it do not call notifyDataSetChanged.
     */
    List<EventRow> getData() { return data; }

    @Override public int getCount() { return data.size(); }
    @Override public Object getItem(int pos) { return data.get(pos); }
    /**
     * The item id is the database _id of the event.
     */
    @Override public long getItemId(int pos) { return data.get(pos).id; }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        Holder h;
        // A new view is inflated once and its child lookups are kept in the Holder tag; recycled
        // views skip both steps.
        if (convertView == null) {
            convertView = inf.inflate(R.layout.item_event, parent, false);
            h = new Holder();
            h.icon = convertView.findViewById(R.id.icon);
            h.name = convertView.findViewById(R.id.name);
            h.time = convertView.findViewById(R.id.time);
            h.chip = convertView.findViewById(R.id.chip);
            h.versions = convertView.findViewById(R.id.versions);
            h.src = convertView.findViewById(R.id.src);
            h.pkg = convertView.findViewById(R.id.pkg);
            convertView.setTag(h);

            // 12dp converted to pixels; for example, density 3.0 gives a 36px radius.
            final float radius = ctx.getResources().getDisplayMetrics().density * 12f;
            h.icon.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline out) {
                    out.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            // Without clipping, the outline would not crop the drawn image.
            h.icon.setClipToOutline(true);
        } else {
            h = (Holder) convertView.getTag();
        }

        EventRow e = data.get(pos);
        h.name.setText(e.app);
        h.time.setText(TimeUtil.fmt(ctx, e.ts));

        h.src.setText(ctx.getString(R.string.installer_from, PkgInfo.installerLabel(ctx, e.installer)));
        h.pkg.setText(e.pkg);

        // Any type value not listed falls through to the installed styling.
        switch (e.type) {
            case EventRow.TYPE_UPDATED:
                h.chip.setText(R.string.type_updated);
                h.chip.setBackgroundResource(R.drawable.chip_updated);
                // Shows "old → new" when both versions are known, only the new one when the old is
                // missing, and an empty string otherwise; for example, 1.2 and 1.3 give "1.2 →
                // 1.3".
                h.versions.setText(e.oldVer != null && e.newVer != null
                        ? e.oldVer + " → " + e.newVer
                        : (e.newVer != null ? e.newVer : ""));
                break;
            case EventRow.TYPE_REMOVED:
                h.chip.setText(R.string.type_removed);
                h.chip.setBackgroundResource(R.drawable.chip_removed);
                h.versions.setText(e.oldVer != null ? ctx.getString(R.string.last_version, e.oldVer) : "");
                break;
            case EventRow.TYPE_INSTALLED:
            default:
                h.chip.setText(R.string.type_installed);
                h.chip.setBackgroundResource(R.drawable.chip_installed);
                h.versions.setText(e.newVer != null ? ctx.getString(R.string.version_prefix, e.newVer) : "");
                break;
        }

        // Only decoded icons are cached, so an event with no icon, or one that fails to decode, is
        // decoded again on every bind.
        Drawable d = iconCache.get(e.id);
        if (d == null) {
            Bitmap bmp = PkgInfo.decode(e.icon);
            if (bmp != null) {
                d = new BitmapDrawable(ctx.getResources(), bmp);
                iconCache.put(e.id, d);
            }
        }
        if (d != null) {
            h.icon.setImageDrawable(d);
            // Clears the tint a recycled view may still carry from showing the placeholder.
            h.icon.setColorFilter(null);
        } else {
            // The placeholder is tinted with the secondary text colour.
            h.icon.setImageResource(R.drawable.ic_empty);
            h.icon.setColorFilter(ctx.getColor(R.color.text_secondary));
        }
        return convertView;
    }

    private static class Holder {
        ImageView icon;
        TextView name, time, chip, versions, src, pkg;
    }
}
