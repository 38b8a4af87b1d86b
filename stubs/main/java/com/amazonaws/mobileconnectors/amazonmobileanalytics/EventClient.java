// Stand-in for AWS Mobile Analytics' event client (com.amazonaws...amazonmobileanalytics), not
// served here: recorded events take the global attributes they lack; submitEvents prints them,
// adds them to getSubmittedEvents() and clears the recorded ones.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventClient {
    private final Map<String, String> globalAttributes = new LinkedHashMap<String, String>();
    private final List<AnalyticsEvent> recorded = new ArrayList<AnalyticsEvent>();
    private final List<AnalyticsEvent> submitted = new ArrayList<AnalyticsEvent>();

    public synchronized void addGlobalAttribute(String name, String value) {
        globalAttributes.put(name, value);
    }

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        for (Map.Entry<String, String> global : globalAttributes.entrySet()) {
            if (event.getAttribute(global.getKey()) == null) {
                event.addAttribute(global.getKey(), global.getValue());
            }
        }
        recorded.add(event);
    }

    /**
     * Only prints and keeps the events; the AWS client sends them to the Mobile Analytics service.
     */
    public synchronized void submitEvents() {
        System.out.println("AWS submitEvents: " + recorded);
        submitted.addAll(recorded);
        recorded.clear();
    }

    /** Every event submitted so far, oldest first. */
    public synchronized List<AnalyticsEvent> getSubmittedEvents() {
        return new ArrayList<AnalyticsEvent>(submitted);
    }
}
