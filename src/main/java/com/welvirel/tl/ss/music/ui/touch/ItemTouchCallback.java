package com.welvirel.tl.ss.music.ui.touch;

import android.graphics.Canvas;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f_2;

import com.welvirel.tl.ss.music.R;

/**
 * Reorders by drag, with swiping off. A move is allowed only between holders with equal n(), and
 * each item needs a CardView with id background.
 */
public class ItemTouchCallback extends f_2.f_3 {

	private final ItemTouchAdapter adapter;
	// True until the first draw after the item was cleared
	private boolean swipeEnabledFlag = true;

	public ItemTouchCallback(ItemTouchAdapter adapter) {
		this.adapter = adapter;
	}

	// Dragging starts on long press
	@Override
	public boolean q() {
		return true;
	}

	// Swiping items away is disabled
	@Override
	public boolean r() {
		return false;
	}

	@Override
	public int k(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
		// If the layoot manager is a GridLayoutManager
		if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			return t(15, 0);
		} else {
			return t(3, 48);
		}
	}

	@Override
	public boolean y(RecyclerView recyclerView, RecyclerView.d0 source, RecyclerView.d0 target) {
        // When n() differs, the move is refused and the adapter is never told.
        if (source.n() != target.n()) {
			return false;
		}

		// The move is reported as done whatever onItemMove returns.
		adapter.onItemMove(source.l(), target.l());
		return true;
	}

	@Override
	public void B(RecyclerView.d0 viewHolder, int i) {
		adapter.onItemDismiss(viewHolder.l());
	}

	@Override
	public void A(RecyclerView.d0 viewHolder, int actionState) {
		// 0 is the idle action state
		if (actionState != 0) {
			if (viewHolder instanceof TouchViewHolder) {
				TouchViewHolder itemViewHolder = (TouchViewHolder) viewHolder;
				itemViewHolder.onItemSelected();
			}
		}

		super.A(viewHolder, actionState);
	}

	@Override
	public void c(RecyclerView recyclerView, RecyclerView.d0 viewHolder) {
		super.c(recyclerView, viewHolder);

		// findViewById returns null if the layout has no background view, and the next line then
		// throws.
		CardView cardView = viewHolder.j_3.findViewById(R.id.background);

		cardView.setCardElevation(0);
		cardView.setBackgroundColor(b.h.e.a_2.c(viewHolder.j_3.getContext(), R.color.colorPrimary));

		// Rearms the flag so that the next first draw keeps this flat style.
		swipeEnabledFlag = true;

		if (viewHolder instanceof TouchViewHolder) {
			TouchViewHolder itemViewHolder = (TouchViewHolder) viewHolder;
			itemViewHolder.onItemClear();
		}
	}

	@Override
	public int p(RecyclerView recyclerView, int animationType, int animateDx, int animateDy, long duration) {
		// The given type and duration are ignored; super always receives 350 and 2000.
		return super.p(recyclerView, 350, animateDx, animateDy, 2000);
	}


	@Override
	public void u(Canvas c, RecyclerView recyclerView, RecyclerView.d0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		// The first draw after a reset keeps the flat card. Every later draw raises it to
		// elevation 16 on white until the card is reset to 0.
		if (swipeEnabledFlag) {
			swipeEnabledFlag = false;
		} else {
			CardView cardView = viewHolder.j_3.findViewById(R.id.background);

			cardView.setCardElevation(16);
			cardView.setBackgroundColor(b.h.e.a_2.c(viewHolder.j_3.getContext(), R.color.white));
		}

		super.u(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

	}
}
