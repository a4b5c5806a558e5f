/*
 * Takes the scan's total step count first, then its running position.
 */
package com.welvirel.tl.ss.music.listener;

/**
 * Progress of a library scan. Called on the scanning thread.
 */
public interface LibraryProgressListener {
    void setMaxProgress(int max);

    void setProgress(int progress);
}
