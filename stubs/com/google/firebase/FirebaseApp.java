// Stand-in for Firebase (not served on Maven Central): the default app, which only keeps the
// application context for the other stand-ins.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Creates the default app on the first call; later calls return the same app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // Never returns null here, unlike Firebase when its options resource is missing.
        if (defaultApp == null) {
            Context applicationContext = context.getApplicationContext();
            defaultApp = new FirebaseApp(applicationContext != null ? applicationContext : context);
        }
        return defaultApp;
    }

    /** Application context of the default app, or null if initializeApp was not called yet. */
    public static synchronized Context getDefaultAppContext() {
        return defaultApp == null ? null : defaultApp.applicationContext;
    }
}
