// Stand-in for Firebase Remote Config (not served on Maven Central): fetch settings.
package com.google.firebase.remoteconfig;

/**
 * Builder-made holder of a minimum fetch interval, twelve hours unless set, which
 * FirebaseRemoteConfig in this stub ignores.
 */
public final class FirebaseRemoteConfigSettings {

    public static final class Builder {
        private long minimumFetchIntervalInSeconds = 12 * 60 * 60;

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            this.minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds);
        }
    }

    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return minimumFetchIntervalInSeconds;
    }
}
