/*
 * Keeps no state: each method does nothing, and hasItem returns false for every path.
 */
package com.welvirel.tl.ss.music.util.tracker;

import android.content.Context;

public class ItemTracker {
    public ItemTracker(Context context) {
    }

    public void attach(Context context) {
    }

    public void reset() {
    }

    public boolean hasItem(String path) {
        return false;
    }

    public void addItem(String path) {
    }
}
