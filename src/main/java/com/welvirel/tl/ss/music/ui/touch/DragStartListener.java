/*
 * Callback for starting a drag of the given RecyclerView view holder.
 */
package com.welvirel.tl.ss.music.ui.touch;

import androidx.recyclerview.widget.RecyclerView;

public interface DragStartListener {
	void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
