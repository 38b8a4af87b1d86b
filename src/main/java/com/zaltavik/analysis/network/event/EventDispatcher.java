/*
 * Singleton fan-out of connectivity results. Listeners are kept in a copy-on-write list, so
 * dispatchNetworkResult iterates a snapshot, and a listener may add or remove itself during its
 * callback without a concurrent modification error.
 */
package com.zaltavik.analysis.network.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands connectivity changes, fed by ModuleManager's receiver, to the registered listeners.
 */
public class EventDispatcher {
    private static final EventDispatcher instance = new EventDispatcher();
    private final CopyOnWriteArrayList<NetworkListener> listeners = new CopyOnWriteArrayList<NetworkListener>();

    public static EventDispatcher getInstance() {
        return instance;
    }

    public void addListener(NetworkListener listener) {
        // addIfAbsent makes a second registration of the same listener a no-op, so each listener
        // is called once per change.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    public void dispatchNetworkResult(boolean available, boolean firstInit) {
        for (NetworkListener listener : listeners) {
            listener.onNetworkResult(available, firstInit);
        }
    }
}
