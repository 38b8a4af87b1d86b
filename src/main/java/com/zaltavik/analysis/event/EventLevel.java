/*
 * Holds the event level constants; only the high priority level, 2, is defined.
 */
package com.zaltavik.analysis.event;

/**
 * Levels stored with each event: higher levels are sent first and dropped last.
 */
public class EventLevel {
    public static final int ALYEventLevel_High_Prority = 2;
}
