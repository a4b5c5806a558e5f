/*
 * Carries no result; the implementer has to query again to see which songs remain.
 */
package com.welvirel.tl.ss.music.callbacks;

/**
 * Told when songs chosen for deletion are gone, so the page can reload.
 */
public interface DeleteCallback {
    void onDeleteComplete();
}
