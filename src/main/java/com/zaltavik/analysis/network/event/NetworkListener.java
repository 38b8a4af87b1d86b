/*
 * Receiver of the connectivity changes that EventDispatcher fans out to every registered listener.
 */
package com.zaltavik.analysis.network.event;

public interface NetworkListener {
    /** firstInit is true for the state reported when the SDK starts listening. */
    void onNetworkResult(boolean available, boolean firstInit);
}
