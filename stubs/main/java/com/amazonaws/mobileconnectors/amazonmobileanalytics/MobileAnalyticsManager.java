// Stand-in for AWS Mobile Analytics' manager (com.amazonaws...amazonmobileanalytics), not served
// here: one manager per app id, with an event client and a session client kept in memory.
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MobileAnalyticsManager {
    private static final Map<String, MobileAnalyticsManager> instances = new HashMap<String, MobileAnalyticsManager>();
    private final EventClient eventClient = new EventClient();
    private final SessionClient sessionClient = new SessionClient();

    /**
     * The identity pool id is only checked for emptiness and printed; the AWS manager gets Cognito
     * credentials for that pool and contacts the service.
     */
    public static synchronized MobileAnalyticsManager getOrCreateInstance(Context context, String appId,
            String identityPoolId) throws InitializationException {
        if (appId == null || appId.length() == 0 || identityPoolId == null || identityPoolId.length() == 0) {
            throw new InitializationException("appId and identityPoolId must not be empty");
        }
        MobileAnalyticsManager manager = instances.get(appId);
        if (manager == null) {
            System.out.println("MobileAnalyticsManager created for " + appId + " / " + identityPoolId);
            manager = new MobileAnalyticsManager();
            instances.put(appId, manager);
        }
        return manager;
    }

    public EventClient getEventClient() {
        return eventClient;
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }
}
