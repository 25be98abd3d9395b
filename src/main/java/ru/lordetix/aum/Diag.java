/*
 * Process-wide diagnostic values written from several places. volatile makes each single write
 * visible across threads, but groups of fields are not updated together.
 */
package ru.lordetix.aum;

/** Общие значения для диагностики. */
final class Diag {
    static volatile long lastPollAt;
    static volatile long lastBroadcastAt;
    static volatile String lastBroadcast = "";
    static volatile String lastError = "";
    static volatile boolean serviceRunning;
    static volatile boolean receiverRegistered;
    static volatile String receiverFlags = "";

    private Diag() {}
}
