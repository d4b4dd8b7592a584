// Stand-in for Firebase Remote Config (not served on Maven Central): defaults from the app's XML
// resource, active values fetched from the in-process RemoteConfigServer. No fetch throttling.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps two maps, defaults parsed from an XML resource by setDefaultsAsync and active values
 * copied from RemoteConfigServer by fetchAndActivate; getString looks in active, then in defaults,
 * then returns an empty string.
 */
public final class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        // Unlike Firebase, whose getInstance throws IllegalStateException when the default
        // FirebaseApp is not initialized, this stub creates the instance anyway, and the missing
        // app is only caught later in setDefaultsAsync.
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Accepted; the stand-in does not throttle fetches, so the interval is not used. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Reads a {@code <defaultsMap>} XML resource of {@code <entry><key/><value/></entry>} items. */
    public Task<Void> setDefaultsAsync(int xmlResId) {
        Context context = FirebaseApp.getDefaultAppContext();
        if (context == null) {
            throw new IllegalStateException("FirebaseApp.initializeApp(Context) was not called");
        }
        Map<String, String> parsed;
        try {
            parsed = readDefaults(context, xmlResId);
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(parsed);
        }
        return Tasks.forResult(null);
    }

    /** Makes the server's values the active ones; the result is true if they changed. */
    public synchronized Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = RemoteConfigServer.snapshot();
        boolean changed = !fetched.equals(active);
        active.clear();
        active.putAll(fetched);
        return Tasks.forResult(changed);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    private static Map<String, String> readDefaults(Context context, int xmlResId)
            throws XmlPullParserException, IOException {
        Map<String, String> result = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        result.put(key, value == null ? "" : value);
                    }
                    tag = null;
                }
            }
        }
        return result;
    }
}
