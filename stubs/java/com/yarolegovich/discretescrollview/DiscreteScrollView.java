package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for com.yarolegovich:discrete-scrollview's DiscreteScrollView (not served): a horizontal
 * RecyclerView that snaps the item nearest the centre into the centre, passes each item's distance
 * from the centre to the item transformer, and reports scroll state and current-item changes.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class DiscreteScrollView extends RecyclerView {

    private final LinearLayoutManager layoutManager;
    private final List<ScrollStateChangeListener> scrollStateChangeListeners = new ArrayList<>();
    private final List<OnItemChangedListener> onItemChangedListeners = new ArrayList<>();
    private DiscreteScrollItemTransformer itemTransformer;
    private int currentPosition = NO_POSITION;
    private boolean pendingCentre;
    private boolean slideOnFling;
    private int slideOnFlingThreshold = 2100;
    private int itemTransitionTimeMillis = 150;
    private int lastScrollState = SCROLL_STATE_IDLE;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout is always horizontal here; the library also supports a vertical orientation,
        // set from code or a layout attribute.
        layoutManager = new LinearLayoutManager(context, HORIZONTAL, false);
        setLayoutManager(layoutManager);
        // The first and the last item get room on their outer side, so they can reach the centre.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position != 0 && position != state.getItemCount() - 1) return;
                LayoutParams lp = (LayoutParams) view.getLayoutParams();
                view.measure(LayoutManager.getChildMeasureSpec(parent.getWidth(), MeasureSpec.EXACTLY, 0, lp.width, true),
                        LayoutManager.getChildMeasureSpec(parent.getHeight(), MeasureSpec.EXACTLY, 0, lp.height, false));
                int side = Math.max(0, (parent.getWidth() - view.getMeasuredWidth()) / 2);
                if (position == 0) outRect.left = side;
                if (position == state.getItemCount() - 1) outRect.right = side;
            }
        });
        // Distances are taken from the items' own centres, leaving out the room added above.
        new LinearSnapHelper() {
            @Override
            public int[] calculateDistanceToFinalSnap(LayoutManager lm, View targetView) {
                return new int[]{centreOf(targetView) - getWidth() / 2, 0};
            }

            @Override
            public View findSnapView(LayoutManager lm) {
                View closest = null;
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (closest == null || Math.abs(centreOf(child) - getWidth() / 2) < Math.abs(centreOf(closest) - getWidth() / 2))
                        closest = child;
                }
                return closest;
            }

            @Override
            public int findTargetSnapPosition(LayoutManager lm, int velocityX, int velocityY) {
                int target = super.findTargetSnapPosition(lm, velocityX, velocityY);
                // Without slide-on-fling, or below its threshold, a fling moves one item at most.
                if (target != NO_POSITION && currentPosition != NO_POSITION
                        && (!slideOnFling || Math.abs(velocityX) < slideOnFlingThreshold)) {
                    target = Math.max(currentPosition - 1, Math.min(currentPosition + 1, target));
                }
                return target;
            }
        }.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                int previousState = lastScrollState;
                lastScrollState = newState;
                if (newState == SCROLL_STATE_IDLE) {
                    int centred = findCentredPosition();
                    if (centred == NO_POSITION) return;
                    boolean changed = centred != currentPosition;
                    currentPosition = centred;
                    for (ScrollStateChangeListener listener : scrollStateChangeListeners)
                        listener.onScrollEnd(findViewHolderForAdapterPosition(centred), centred);
                    if (changed) notifyCurrentItemChanged();
                } else if (previousState == SCROLL_STATE_IDLE) {
                    for (ScrollStateChangeListener listener : scrollStateChangeListeners)
                        listener.onScrollStart(findViewHolderForAdapterPosition(currentPosition), currentPosition);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                applyItemTransformer();
                View current = layoutManager.findViewByPosition(currentPosition);
                if (current == null || current.getWidth() == 0 || getScrollState() == SCROLL_STATE_IDLE) return;
                float scrollPosition = Math.max(-1f, Math.min(1f, (getWidth() / 2f - centreOf(current)) / current.getWidth()));
                int newPosition = scrollPosition > 0 ? currentPosition + 1 : currentPosition - 1;
                if (newPosition < 0 || getAdapter() == null || newPosition >= getAdapter().getItemCount()) return;
                for (ScrollStateChangeListener listener : scrollStateChangeListeners)
                    listener.onScroll(scrollPosition, currentPosition, newPosition,
                            findViewHolderForAdapterPosition(currentPosition), findViewHolderForAdapterPosition(newPosition));
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyItemTransformer();
        if (getChildCount() == 0) return;
        if (currentPosition == NO_POSITION) {
            currentPosition = findCentredPosition();
            pendingCentre = true;
            notifyCurrentItemChanged();
        }
        if (pendingCentre) post(this::centreCurrentItem);
    }

    private void centreCurrentItem() {
        if (!pendingCentre) return;
        View view = layoutManager.findViewByPosition(currentPosition);
        if (view == null) {
            // Not laid out yet: bring it into the layout, the next layout centres it.
            layoutManager.scrollToPosition(currentPosition);
            return;
        }
        pendingCentre = false;
        int dx = centreOf(view) - getWidth() / 2;
        if (dx != 0) scrollBy(dx, 0);
        applyItemTransformer();
    }

    @Override
    public void scrollToPosition(int position) {
        if (getAdapter() != null && (position < 0 || position >= getAdapter().getItemCount())) return;
        boolean changed = position != currentPosition;
        currentPosition = position;
        pendingCentre = true;
        super.scrollToPosition(position);
        if (changed) notifyCurrentItemChanged();
    }

    @Override
    public void smoothScrollToPosition(int position) {
        if (getAdapter() == null || position < 0 || position >= getAdapter().getItemCount()) return;
        View target = layoutManager.findViewByPosition(position);
        // The end items may stop a pixel short of the centre (rounding of their added room).
        if (target != null && Math.abs(centreOf(target) - getWidth() / 2) <= 1) return;
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                return getWidth() / 2 - centreOf(view);
            }

            @Override
            protected int calculateTimeForScrolling(int dx) {
                // itemTransitionTimeMillis is the time to move by one item.
                int itemWidth = getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
                if (itemWidth == 0) return super.calculateTimeForScrolling(dx);
                return (int) Math.ceil(Math.abs(dx) * (double) itemTransitionTimeMillis / itemWidth);
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    public int getCurrentItem() {
        return currentPosition;
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        itemTransformer = transformer;
        applyItemTransformer();
    }

    public void setSlideOnFling(boolean enabled) {
        slideOnFling = enabled;
    }

    public void setSlideOnFlingThreshold(int threshold) {
        slideOnFlingThreshold = threshold;
    }

    public void setItemTransitionTimeMillis(int millis) {
        itemTransitionTimeMillis = millis;
    }

    public void setOverScrollEnabled(boolean overScrollEnabled) {
        setOverScrollMode(overScrollEnabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    public void setOffscreenItems(int items) {
        // Only the RecyclerView view cache is sized here; the library instead lays out that many
        // extra items beyond the visible ones.
        setItemViewCacheSize(items);
    }

    public void addScrollStateChangeListener(ScrollStateChangeListener<?> listener) {
        scrollStateChangeListeners.add(listener);
    }

    public void addOnItemChangedListener(OnItemChangedListener<?> listener) {
        onItemChangedListeners.add(listener);
    }

    private void notifyCurrentItemChanged() {
        for (OnItemChangedListener listener : onItemChangedListeners)
            listener.onCurrentItemChanged(findViewHolderForAdapterPosition(currentPosition), currentPosition);
    }

    private int findCentredPosition() {
        int centre = getWidth() / 2;
        int best = NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(centreOf(child) - centre);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = getChildAdapterPosition(child);
            }
        }
        return best;
    }

    private void applyItemTransformer() {
        if (itemTransformer == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() == 0) continue;
            float position = (centreOf(child) - getWidth() / 2f) / child.getWidth();
            itemTransformer.transformItem(child, Math.max(-1f, Math.min(1f, position)));
        }
    }

    private static int centreOf(View view) {
        return (view.getLeft() + view.getRight()) / 2;
    }

    public interface ScrollStateChangeListener<T extends ViewHolder> {
        void onScrollStart(T currentItemHolder, int adapterPosition);

        void onScrollEnd(T currentItemHolder, int adapterPosition);

        void onScroll(float scrollPosition, int currentPosition, int newPosition, T currentHolder, T newCurrent);
    }

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(T viewHolder, int adapterPosition);
    }
}
