// Stand-in for Firebase Remote Config (not served on Maven Central): the values "on the server".
// Empty until a test or a run puts some; fetchAndActivate copies them into the active config.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public final class RemoteConfigServer {

    private static final Map<String, String> VALUES = new HashMap<>();

    private RemoteConfigServer() {
    }

    public static synchronized void put(String key, String value) {
        VALUES.put(key, value);
    }

    public static synchronized void clear() {
        VALUES.clear();
    }

    static synchronized Map<String, String> snapshot() {
        return new HashMap<>(VALUES);
    }
}
