/*
 * load reads the system build.prop file from the root directory into a Properties snapshot, and
 * the getters then answer lookups from it. A read failure comes out of load as an IOException;
 * try-with-resources closes the stream either way.
 */
package com.welvirel.tl.ss.music.system;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildProp {

    private final Properties properties;

    private BuildProp() throws IOException {
        properties = new Properties();
        try (FileInputStream fis = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            properties.load(fis);
        }
    }

    public static BuildProp load() throws IOException {
        return new BuildProp();
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getPropertyWithDefault(String key, String defaultValue) {
        // Returns defaultValue when the key is absent from the snapshot.
        return properties.getProperty(key, defaultValue);
    }

}
