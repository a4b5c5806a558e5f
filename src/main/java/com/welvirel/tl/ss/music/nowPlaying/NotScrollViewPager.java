/*
 * Both touch entry points short-circuit on the flag. While it is false the pager neither handles
 * swipes nor intercepts touches from its children, yet page changes made in code still work.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be switched off (the main screen locks it in edit mode).
 */
public class NotScrollViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public NotScrollViewPager(Context context) {
        super(context);
    }

    public NotScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here leaves every touch to the child views while paging is off.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
