package com.google.firebase.remoteconfig;

/**
 * Part of the Firebase Remote Config stand-in (see FirebaseRemoteConfig): the settings object the
 * app builds with its defaults.
 */
public final class FirebaseRemoteConfigSettings {
    FirebaseRemoteConfigSettings() {
    }

    public static final class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
