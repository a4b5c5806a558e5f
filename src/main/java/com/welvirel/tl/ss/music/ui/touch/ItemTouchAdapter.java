package com.welvirel.tl.ss.music.ui.touch;

/**
 * Receives moves and dismissals from ItemTouchCallback, given as adapter positions.
 */
public interface ItemTouchAdapter {
	void onItemDismiss(int position);
	/**
	 * ItemTouchCallback ignores this result.
	 */
	boolean onItemMove(int fromPosition, int toPosition);
}
