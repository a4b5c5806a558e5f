/*
 * A RelativeLayout that inflates the mini edge skin preview into itself when built from XML,
 * keeping the context, the inflated root and the shape view in fields.
 */
package com.welvirel.tl.ss.music.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvirel.tl.ss.music.R;

public class EdgeLayout extends RelativeLayout {
    Context context;
    View rootView,shapeView;
    public EdgeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }
    private void initViews(){
        // Inflating with this as the root attaches the layout and returns this same view, so
        // rootView refers to the EdgeLayout itself.
        rootView = RelativeLayout.inflate(context,R.layout.skin_preview_edge_mini,this);
        shapeView = rootView.findViewById(R.id.shape_edg);
        TextView textTitle = findViewById(R.id.text_song_edg);
        ImageView imageNext = findViewById(R.id.image_next);
        ImageView imagePlay = findViewById(R.id.image_playpause);
        ImageView imagePrevious = findViewById(R.id.image_back);
    }
}
