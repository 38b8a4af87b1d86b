/*
 * Helpers that make an EventRecord from its parts and turn values into the text stored with an
 * event.
 */
package com.zaltavik.analysis.event;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class EventBuilder {

    /**
     * msgKey, sendState and date stay at Java's defaults (null, 0, 0) for the caller or the store
     * to fill.
     */
    public static EventRecord create(String key, int type, int level, String value) {
        EventRecord record = new EventRecord();
        record.key = key;
        record.type = type;
        record.level = level;
        record.value = value;
        return record;
    }

    /** Values are stored as given, so a count reads back with Integer.parseInt. */
    public static String encodeValue(String value) {
        return value;
    }

    /** The maps as a JSON array of objects; a null map becomes null, a null list "". */
    public static String encodeList(List<Map<String, String>> list) {
        if (list == null) {
            return "";
        }
        JSONArray array = new JSONArray();
        for (Map<String, String> map : list) {
            // Each map becomes an object with string values, so a list holding {a=1} encodes as
            // [{"a":"1"}].
            array.put(map == null ? JSONObject.NULL : new JSONObject(map));
        }
        return array.toString();
    }
}
