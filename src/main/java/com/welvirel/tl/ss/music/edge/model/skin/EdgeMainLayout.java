/*
 * A RelativeLayout for the edge main-screen skin preview. Its XML constructor stores the context
 * and inflates the preview into itself, so rootView refers to this view.
 */
package com.welvirel.tl.ss.music.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvirel.tl.ss.music.R;

public class EdgeMainLayout extends RelativeLayout {

    Context context;
    View rootView;
    public EdgeMainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }
    private void initView(){
        rootView = RelativeLayout.inflate(context,R.layout.skin_preview_edge_main_screen,this);
    }
}
