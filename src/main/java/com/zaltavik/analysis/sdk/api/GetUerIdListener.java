/*
 * Single callback that receives a user id string through onSuccess.
 */
package com.zaltavik.analysis.sdk.api;

public interface GetUerIdListener {
    void onSuccess(String userId);
}
