// Stand-in for an AWS Mobile Analytics event (com.amazonaws...amazonmobileanalytics), not served
// here: a type and its attributes.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Carries attributes only; the AWS event also takes numeric metrics.
 */
public class AnalyticsEvent {
    private final String eventType;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    public void addAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getEventType() {
        return eventType;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public Map<String, String> getAllAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return eventType + attributes;
    }
}
