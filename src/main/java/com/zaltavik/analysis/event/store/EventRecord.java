/*
 * Holds only the wall-clock time, in ms since the epoch, at which create made the record.
 */
package com.zaltavik.analysis.event.store;

/**
 * A request for a query, put in the uploader's queue with the time it was made.
 */
public class EventRecord {
    public long time;

    public static EventRecord create() {
        EventRecord record = new EventRecord();
        record.time = System.currentTimeMillis();
        return record;
    }
}
