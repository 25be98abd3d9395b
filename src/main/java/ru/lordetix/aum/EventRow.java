/*
 * Mutable record of one history event; type holds one of the three TYPE_ constants, and either
 * version may be null depending on the event type.
 */
package ru.lordetix.aum;

/** Одна запись истории. */
public class EventRow {
    public static final int TYPE_INSTALLED = 0;
    public static final int TYPE_UPDATED = 1;
    public static final int TYPE_REMOVED = 2;

    public long id;
    public long ts;
    public String pkg;
    public String app;
    public int type;
    public String oldVer;
    public String newVer;
    public byte[] icon;
    public String installer;
    public boolean fromUsageData;
}
