/*
 * Supplies the widget list's rows: the system asks onGetViewFactory for a Factory, which keeps an
 * in-memory list of recent events read from Db with a limit of 30. The list is filled on creation
 * and refilled on each data-change notification. getCount, getViewAt and getItemId all read this
 * cached list, so the rows match the last refresh, not the live database.
 */
package ru.lordetix.aum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

// Feeds recent events to the widget's ListView. Re-reads the DB on data changes.
public class WidgetService extends RemoteViewsService {

    @Override public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory keeps this context for its whole life, so the application context is passed
        // rather than the service itself.
        return new Factory(getApplicationContext());
    }

    private static final class Factory implements RemoteViewsFactory {
        private final Context ctx;
        private final List<EventRow> rows = new ArrayList<>();
        private static final int RECENT_LIMIT = 30;

        Factory(Context c) { this.ctx = c; }

        /**
         * Loading here means the first getCount already sees data.
         */
        @Override public void onCreate() { onDataSetChanged(); }

        @Override public void onDataSetChanged() {
            // Clearing first makes a refresh replace the rows, so repeated notifications never
            // duplicate them.
            rows.clear();
            rows.addAll(Db.get(ctx).queryRecent(RECENT_LIMIT));
        }

        @Override public void onDestroy() { rows.clear(); }

        @Override public int getCount() { return rows.size(); }

        @Override public RemoteViews getViewAt(int pos) {
            // Positions outside the cached list, such as an index left over from before a refresh
            // shrank it, yield null instead of an exception.
            if (pos < 0 || pos >= rows.size()) return null;
            EventRow r = rows.get(pos);

            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.item_widget_event);
            v.setTextViewText(R.id.w_app, r.app);
            v.setTextViewText(R.id.w_time, TimeUtil.fmt(ctx, r.ts));
            v.setTextViewText(R.id.w_src, ctx.getString(R.string.installer_from, PkgInfo.installerLabel(ctx, r.installer)));

            // type label + color: updated, removed, anything else = installed
            String typeText; int color; String verText = "";
            switch (r.type) {
                case EventRow.TYPE_UPDATED:
                    typeText = ctx.getString(R.string.type_updated);
                    color = ctx.getColor(R.color.chip_updated);
                    // Example: old 1.0 and new 1.1 give "1.0 → 1.1"; only new 1.1 gives "1.1";
                    // with neither, the version text stays empty.
                    if (r.oldVer != null && r.newVer != null) verText = r.oldVer + " → " + r.newVer;
                    else if (r.newVer != null) verText = r.newVer;
                    break;
                case EventRow.TYPE_REMOVED:
                    typeText = ctx.getString(R.string.type_removed);
                    color = ctx.getColor(R.color.chip_removed);
                    if (r.oldVer != null) verText = ctx.getString(R.string.last_version, r.oldVer);
                    break;
                default:
                    typeText = ctx.getString(R.string.type_installed);
                    color = ctx.getColor(R.color.chip_installed);
                    if (r.newVer != null) verText = ctx.getString(R.string.version_prefix, r.newVer);
                    break;
            }
            v.setTextViewText(R.id.w_type, typeText);
            v.setTextColor(R.id.w_type, color);
            v.setTextViewText(R.id.w_ver, verText);
            // The same color tints the dot through its setColorFilter(int) method, so the label
            // and the dot always match.
            v.setInt(R.id.w_dot, "setColorFilter", color);

            Bitmap icon = PkgInfo.decode(r.icon);
            // The placeholder is set explicitly so a reused row never keeps a previous app's icon
            // when decoding yields no bitmap.
            if (icon != null) v.setImageViewBitmap(R.id.w_icon, icon);
            else v.setImageViewResource(R.id.w_icon, R.drawable.ic_empty);

            // fillInIntent is set on the row for click; uses the template's PendingIntent base
            v.setOnClickFillInIntent(R.id.w_row, new Intent());
            return v;
        }

        /**
         * Null makes the system show its default loading view.
         */
        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        @Override public long getItemId(int pos) {
            // Out-of-range positions return the position itself; in range, the database id is
            // returned, which is what hasStableIds declares stable.
            if (pos < 0 || pos >= rows.size()) return pos;
            return rows.get(pos).id;
        }
        @Override public boolean hasStableIds() { return true; }
    }
}
