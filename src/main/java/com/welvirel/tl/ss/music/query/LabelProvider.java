/*
 * Contract that turns an integer index into a display label string.
 */
package com.welvirel.tl.ss.music.query;

public interface LabelProvider {
    public String getLabel(int index);
}
