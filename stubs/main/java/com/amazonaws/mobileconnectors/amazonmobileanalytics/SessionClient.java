// Stand-in for AWS Mobile Analytics' session client (com.amazonaws...amazonmobileanalytics), not
// served here: the session starts active and is paused and resumed.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {
    private boolean paused;

    /**
     * Records no session events, unlike the AWS client.
     */
    public synchronized void pauseSession() {
        paused = true;
        System.out.println("AWS session paused");
    }

    public synchronized void resumeSession() {
        paused = false;
        System.out.println("AWS session resumed");
    }

    public synchronized boolean isPaused() {
        return paused;
    }
}
