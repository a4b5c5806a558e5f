/*
 * Lazily created singleton holding one FirebaseRemoteConfig reference. AdManager.init stores it
 * there, and the ad code reads IDs and delays from it; getConfig returns null until it is set.
 */
package com.welvirel.tl.ss.music.ads;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class ConfigManager {
    private static ConfigManager instance = null;
    private FirebaseRemoteConfig config;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        if (instance == null) instance = new ConfigManager();
        return instance;
    }

    public FirebaseRemoteConfig getConfig() {
        return config;
    }

    public void setConfig(FirebaseRemoteConfig config) {
        this.config = config;
    }
}
