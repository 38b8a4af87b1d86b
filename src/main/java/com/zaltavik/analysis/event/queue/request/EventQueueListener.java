/*
 * Callback contract that RequestQueue uses to report each finished batch upload; implementers also
 * answer isConnected.
 */
package com.zaltavik.analysis.event.queue.request;

public interface EventQueueListener {
    void onRequestComplete(RequestItem request, boolean success);

    boolean isConnected();
}
