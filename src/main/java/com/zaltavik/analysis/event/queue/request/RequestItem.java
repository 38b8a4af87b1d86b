/*
 * Wraps one list of event maps with a process-wide increasing id, a priority, and a string of the
 * events' ID values, each followed by a comma. The string is built once in the constructor, and
 * both key getters return it.
 */
package com.zaltavik.analysis.event.queue.request;

import java.util.List;
import java.util.Map;

/**
 * One batch of stored events on its way to the server.
 */
public class RequestItem {
    /**
     * Shared counter for all instances. It is incremented under the class lock, so two items made
     * on different threads never get the same id; the first item gets 1.
     */
    private static int nextId;

    public final int id;
    final List<Map<String, Object>> events;
    private final int priority;
    private final String ids;

    RequestItem(List<Map<String, Object>> events, int priority) {
        synchronized (RequestItem.class) {
            id = ++nextId;
        }
        this.events = events;
        this.priority = priority;
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> event : events) {
            // Each ID is followed by a comma, so three events with ids 3, 4, 5 give "3,4,5,". An
            // event with no ID appends "null,".
            sb.append(event.get("ID")).append(',');
        }
        ids = sb.toString();
    }

    public int getPriority() {
        return priority;
    }

    /** The batch's row ids as "3,4,5,". */
    public String getSessionKey() {
        return ids;
    }

    /** The ids of the rows not sent: on a failure, the whole batch. */
    public String getFailedIds() {
        return ids;
    }
}
