/*
 * Adds nothing to FastScroller beyond its two constructors: the context-only one for code and the
 * AttributeSet one used by XML inflation.
 */
package com.welvirel.tl.ss.music.Views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The fast scroller of the song lists (Tracks page and the edge panel tabs).
 */
public class FastScrollerSong extends FastScroller {
    public FastScrollerSong(Context context) {
        super(context);
    }

    public FastScrollerSong(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
