/*
 * A single no-argument hook; the host decides what refreshing redraws.
 */
package com.welvirel.tl.ss.music.callbacks;

/**
 * The screen hosting the song lists; refreshed after a song starts playing.
 */
public interface FragmentHost {
    void refresh();
}
