/*
 * Adds nothing to the shared FastScroller except this package's type, which
 * RingdroidSelectActivity finds by id and casts to.
 */
package com.welvirel.tl.ss.music.songCutter.Views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The fast scroller of the song picker (AddSongToPlayList).
 */
public class FastScroller extends com.welvirel.tl.ss.music.Views.FastScroller {
    public FastScroller(Context context) {
        super(context);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
