/*
 * Keeps a drag handle and a label bubble in step with a RecyclerView in both directions. The
 * scroll listener maps the list's offset to the handle's y, and onTouchEvent maps a drag's y back
 * to an adapter position, scrolls there and asks the adapter for a label. handle.isSelected() is
 * the shared drag flag: it is set on touch down and cleared on up or cancel, and it stops the
 * listener moving the handle under the finger. viewHeight, kept by onSizeChanged, scales both
 * mappings.
 */
package com.welvirel.tl.ss.music.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.query.LabelProvider;

/**
 * Vertical drag handle beside a RecyclerView. The handle follows the list's scroll; dragging it
 * scrolls the list and shows a bubble with the adapter's label for that row.
 */
public class FastScroller extends LinearLayout {
    private TextView bubble;
    private View handle;
    private RecyclerView recyclerView;
    private int viewHeight;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (handle.isSelected()) return;
            // range is how far the list can scroll; a list that fits on screen gives 0, and the
            // handle then stays at the top.
            int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
            float proportion = range <= 0 ? 0 : (float) rv.computeVerticalScrollOffset() / range;
            // Example: offset 500 of a 1000 range in an 800 px tall view gives y 400, which
            // setHandlePosition centres the handle on.
            setHandlePosition(proportion * viewHeight);
        }
    };

    public FastScroller(Context context) {
        super(context);
        init(context);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        // The handle keeps to the right edge even when the view is narrower than bubble + handle.
        setGravity(Gravity.END);
        setClipChildren(false);

        bubble = new TextView(context);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(24);
        bubble.setGravity(Gravity.CENTER);
        GradientDrawable bubbleBg = new GradientDrawable();
        bubbleBg.setColor(0xCC000000);
        bubbleBg.setCornerRadius(24 * density);
        bubble.setBackground(bubbleBg);
        bubble.setVisibility(INVISIBLE);
        int bubbleSize = (int) (48 * density);
        addView(bubble, new LayoutParams(bubbleSize, bubbleSize));

        handle = new View(context);
        GradientDrawable handleBg = new GradientDrawable();
        handleBg.setColor(0x99FFFFFF);
        handleBg.setCornerRadius(3 * density);
        handle.setBackground(handleBg);
        // The handle is as tall as the bubble, so both can share one top when they are moved
        // together.
        LayoutParams handleParams = new LayoutParams((int) (6 * density), bubbleSize);
        handleParams.leftMargin = (int) (8 * density);
        addView(handle, handleParams);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Detaches from the previous list first, so one scroller never drives two lists.
        if (this.recyclerView != null) this.recyclerView.removeOnScrollListener(scrollListener);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the handle's column starts a drag.
                if (event.getX() < handle.getX() - handle.getWidth()) return false;
                handle.setSelected(true);
                bubble.setVisibility(VISIBLE);
                // fall through: the touch point moves the handle at once
            case MotionEvent.ACTION_MOVE:
                setHandlePosition(event.getY());
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle.setSelected(false);
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void setHandlePosition(float y) {
        // Centres the handle on y and clamps it inside the view: with viewHeight 800 and a 48 px
        // handle, y 10 gives top 0 and y 790 gives top 752.
        float top = Math.max(0, Math.min(viewHeight - handle.getHeight(), y - handle.getHeight() / 2f));
        handle.setY(top);
        bubble.setY(top);
    }

    private void scrollListTo(float y) {
        // There is nothing to map before layout has given a height or before a list with an
        // adapter is attached.
        if (recyclerView == null || recyclerView.getAdapter() == null || viewHeight == 0) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter.getItemCount();
        if (count == 0) return;
        // Maps y linearly to a row: in an 800 px view over 200 rows, y 400 gives row 100, and the
        // clamp keeps y 800 on row 199.
        int position = Math.max(0, Math.min(count - 1, (int) (y / viewHeight * count)));
        // Offset 0 puts the chosen row at the top instead of only bringing it into view.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        // Only adapters implementing LabelProvider update the bubble; with any other adapter the
        // bubble keeps its last text.
        if (adapter instanceof LabelProvider) {
            // A header row of its own view type comes before the items that getLabel indexes.
            int header = adapter.getItemViewType(0) != adapter.getItemViewType(count - 1) ? 1 : 0;
            bubble.setText(((LabelProvider) adapter).getLabel(position - header));
        }
    }
}
