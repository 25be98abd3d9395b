/*
 * Formats an event time for the list and the widget: today and yesterday by name with the time of
 * day, older dates as the date and the time, in the device's formats.
 */
package ru.lordetix.aum;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

/** Время события для списка и виджета. */
final class TimeUtil {

    private TimeUtil() {}

    static String fmt(Context ctx, long ts) {
        Date date = new Date(ts);
        String time = DateFormat.getTimeFormat(ctx).format(date);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(ts);
        Calendar day = Calendar.getInstance();
        if (sameDay(at, day)) return ctx.getString(R.string.today, time);
        day.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(at, day)) return ctx.getString(R.string.yesterday, time);
        return DateFormat.getDateFormat(ctx).format(date) + " " + time;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
