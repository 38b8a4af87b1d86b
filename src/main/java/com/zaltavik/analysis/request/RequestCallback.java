/*
 * Single-method callback through which BaseRequest hands back the response body and HTTP status.
 */
package com.zaltavik.analysis.request;

public interface RequestCallback {
    /** body is null and statusCode 0 when no answer came. */
    void onResponse(String body, int statusCode);
}
