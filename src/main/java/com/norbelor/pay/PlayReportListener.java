/*
 * Receives tagged events from the payment report flow.
 */
package com.norbelor.pay;

/**
 * Hears the payment report's progress: tag is one of the ALY_PAYLOG_* tags.
 */
public interface PlayReportListener {
    void onReport(String tag, String event);
}
