/*
 * View holder hooks that ItemTouchCallback calls when a drag or swipe starts and ends.
 */
package com.welvirel.tl.ss.music.ui.touch;

public interface TouchViewHolder {
	void onItemSelected();
	void onItemClear();
}
