/*
 * A plain mutable record; its fields match the EventTable2 columns key, value, msgKey, sendState,
 * level and date.
 */
package com.zaltavik.analysis.event;

/**
 * One event as stored in EventTable2.
 */
public class EventRecord {
    public String key;
    public String value;
    public String msgKey;
    public int type;
    public int sendState;
    public int level;
    public long date;
}
