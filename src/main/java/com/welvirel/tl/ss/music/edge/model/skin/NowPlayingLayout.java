/*
 * A RelativeLayout for the mini now-playing skin preview. Its XML constructor stores the context
 * and inflates the playlist pager layout into itself, so rootView refers to this view.
 */
package com.welvirel.tl.ss.music.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvirel.tl.ss.music.R;

public class NowPlayingLayout extends RelativeLayout {
    Context context;
    View rootView;

    public NowPlayingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }
    private void initView(){
        rootView = RelativeLayout.inflate(context, R.layout.fragment_playlist_pager_fill_pro_mini,this);
    }
}
