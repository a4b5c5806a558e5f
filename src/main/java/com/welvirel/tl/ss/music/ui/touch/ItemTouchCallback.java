package com.welvirel.tl.ss.music.ui.touch;

import android.graphics.Canvas;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.R;

/**
 * Swipes items away, with long-press drag off (drags start through ItemTouchHelper.startDrag). A
 * move is allowed only between holders with equal getItemViewType(), and
 * each item needs a CardView with id background.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

	private final ItemTouchAdapter adapter;
	// True until the first draw after the item was cleared
	private boolean firstDrawAfterReset = true;

	public ItemTouchCallback(ItemTouchAdapter adapter) {
		this.adapter = adapter;
	}

	// Swiping items away is enabled
	@Override
	public boolean isItemViewSwipeEnabled() {
		return true;
	}

	// Dragging does not start on long press
	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// If the layout manager is a GridLayoutManager
		if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
		} else {
			return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
		}
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // When getItemViewType() differs, the move is refused and the adapter is never told.
        if (source.getItemViewType() != target.getItemViewType()) {
			return false;
		}

		// The move is reported as done whatever onItemMove returns.
		adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		adapter.onItemDismiss(viewHolder.getAdapterPosition());
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
			if (viewHolder instanceof TouchViewHolder) {
				TouchViewHolder itemViewHolder = (TouchViewHolder) viewHolder;
				itemViewHolder.onItemSelected();
			}
		}

		super.onSelectedChanged(viewHolder, actionState);
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);

		// findViewById returns null if the layout has no background view, and the next line then
		// throws.
		CardView cardView = viewHolder.itemView.findViewById(R.id.background);

		cardView.setCardElevation(0);
		cardView.setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.colorPrimary));

		// Rearms the flag so that the next first draw keeps this flat style.
		firstDrawAfterReset = true;

		if (viewHolder instanceof TouchViewHolder) {
			TouchViewHolder itemViewHolder = (TouchViewHolder) viewHolder;
			itemViewHolder.onItemClear();
		}
	}

	@Override
	public int interpolateOutOfBoundsScroll(RecyclerView recyclerView, int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
		// The given view size and scroll time are ignored; super always receives 350 and 2000.
		return super.interpolateOutOfBoundsScroll(recyclerView, 350, viewSizeOutOfBounds, totalSize, 2000);
	}


	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		// The first draw after a reset keeps the flat card. Every later draw raises it to
		// elevation 16 on white until the card is reset to 0.
		if (firstDrawAfterReset) {
			firstDrawAfterReset = false;
		} else {
			CardView cardView = viewHolder.itemView.findViewById(R.id.background);

			cardView.setCardElevation(16);
			cardView.setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.white));
		}

		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

	}
}
