/*
 * Drives the queue list shown in a dialog and keeps the displayed rows and the playback position
 * consistent. When the app's playback service is running, swipes and drags edit the service's
 * queue and shift its current song index; when it is not, they edit the list passed in and save it
 * whole through the database helper. Rows mark the playing song with a visualizer, matched by
 * title, and tapping a row plays from that position and dismisses the dialog. Drags start from the
 * handle's touch listener through the supplied DragStartListener.
 */
package com.welvirel.tl.ss.main.songs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.bar.MusicVisualizer;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.FontCache;
import com.welvirel.tl.ss.music.query.LabelProvider;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.ui.touch.DragStartListener;
import com.welvirel.tl.ss.music.ui.touch.ItemTouchAdapter;
import com.welvirel.tl.ss.music.ui.touch.TouchViewHolder;

import java.util.ArrayList;
import java.util.Collections;

public class QueueDrawerAdapter extends RecyclerView.Adapter<QueueDrawerAdapter.QueueViewHolder> implements ItemTouchAdapter, LabelProvider {

    /**
     * Rows shown by the adapter; edited directly only while the service is not running.
     */
    private ArrayList<Song> queue;
    private Dialog dialog;
    private Activity activity;
    private Common app;
    /**
     * Title of the row being bound; written and read only within onBindViewHolder.
     */
    private String currentTitle;
    private DragStartListener dragListener;

    public QueueDrawerAdapter(Dialog dialog, Activity activity, ArrayList<Song> queue, DragStartListener dragListener) {
        this.queue = queue;
        this.dialog = dialog;
        this.activity = activity;
        this.dragListener = dragListener;
        app = (Common) activity.getApplicationContext();
    }

    @Override
    public QueueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.queue_drawer_list_layout, parent, false);
        return new QueueViewHolder(view);
    }

    /**
     * Removes the swiped row. With the service running and more than one song, the current index
     * is adjusted: removing row 2 while index 5 plays leaves index 4, and removing a row after the
     * current one leaves the index unchanged.
     */
    @Override
    public void onItemDismiss(int position) {
        try {
            if (app.isServiceRunning()) {
                if (app.getService().getQueue().size() != 1) {
                    // keep the service's current index on the same song after the removal
                    if (position == app.getService().getCurrentSongIndex()) {
                        // playNext is called while the current song is still in the queue; the
                        // song is then removed and the index lowered by one to match the shift.
                        app.getService().playNext();
                        app.getService().getQueue().remove(position);
                        app.getService().setCurrentSongIndex(app.getService().getCurrentSongIndex() - 1);
                    } else if (position >= app.getService().getCurrentSongIndex()) {
                        app.getService().getQueue().remove(position);
                    } else {
                        app.getService().getQueue().remove(position);
                        app.getService().setCurrentSongIndex(app.getService().getCurrentSongIndex() - 1);
                    }

                } else {
                    // Removing the last song clears the queue, stops playback and the service, and
                    // closes the activity.
                    if(app.getService() != null) {
                        app.getService().getQueue().clear();
                        app.getService().stopPlayback();
                        app.getService().stopSelf();
                        activity.finish();
                    }
                }
            } else {
                // The shown list, loaded from the saved queue, is edited and written back whole. An
                // empty result closes the activity.
                queue.remove(position);
                app.getDatabaseHelper().saveQueue(queue);
                if (queue.size() == 0)
                    activity.finish();
            }

            // The full refresh after the removal notice rebinds every row, so each visualizer flag
            // is recomputed against the shifted positions.
            notifyItemRemoved(position);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the two rows instead of removing and reinserting, and moves the current index with
     * them. If index 3 plays and row 4 is swapped into 3, the playing song lands at 4 and the
     * index becomes 4. A move from before the current row to at or after it lowers the index by
     * one. Returns false in every case.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        try {
            if (app.isServiceRunning()) {
                Collections.swap(app.getService().getQueue(), fromPosition, toPosition);
                if (fromPosition == app.getService().getCurrentSongIndex()) {
                    app.getService().setCurrentSongIndex(toPosition);
                } else if (fromPosition > app.getService().getCurrentSongIndex() && toPosition <= app.getService().getCurrentSongIndex()) {
                    int i = app.getService().getCurrentSongIndex();
                    app.getService().setCurrentSongIndex(i + 1);
                } else if (fromPosition < app.getService().getCurrentSongIndex() && toPosition >= app.getService().getCurrentSongIndex()) {
                    int i = app.getService().getCurrentSongIndex();
                    app.getService().setCurrentSongIndex(i - 1);
                }
            } else {
                // Without the service, the local list is swapped and saved after each move.
                Collections.swap(queue, fromPosition, toPosition);
                app.getDatabaseHelper().saveQueue(queue);
            }
            notifyItemMoved(fromPosition, toPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return queue == null ? 0 : queue.size();
    }

    /**
     * Label for row i is the first character of its title; an empty or null title throws and
     * yields "-".
     */
    @Override
    public String getLabel(int i) {
        try {
            return String.valueOf(queue.get(i).title.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }

    public class QueueViewHolder extends RecyclerView.ViewHolder implements TouchViewHolder {

        public TextView titleText;
        public TextView artistText;
        public ImageView dragHandle;
        public MusicVisualizer visualizer;

        /**
         * Fonts, drag handle and click listener are set once per holder. The visualizer colour
         * takes the now-playing song's colour only at creation, or pink without the service; any
         * lookup failure is printed and leaves the holder partly set up.
         */
        public QueueViewHolder(View itemView) {
            super(itemView);
            try {
                titleText = itemView.findViewById(R.id.queue_song_title);
                artistText = itemView.findViewById(R.id.song_artist);
                titleText.setTypeface(FontCache.getTypeface(Common.getContext(), "Futura-Book-Font"));
                artistText.setTypeface(FontCache.getTypeface(Common.getContext(), "Futura-Book-Font"));
                dragHandle = itemView.findViewById(R.id.drag_handle);
                visualizer = itemView.findViewById(R.id.visualizer);
                CardView destView = itemView.findViewById(R.id.background);
                dragHandle.setOnTouchListener((view, event) -> onDragTouch(view, event));
                if (app.isServiceRunning()) {
                    visualizer.setColor(app.getService().getNowPlaying().getColor());
                } else {
                    visualizer.setColor(ContextCompat.getColor(Common.getContext(), R.color.pink));
                }
                itemView.setOnClickListener(view -> playItem(view));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Starts a drag on finger down; returning false leaves the touch unconsumed.
         */
        private boolean onDragTouch(View view, MotionEvent motionEvent) {
            if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                dragListener.onStartDrag(this);
            }
            return false;
        }

        private void playItem(View view) {
            if (app.isServiceRunning()) {
                // With the service running it jumps within the service queue; otherwise this list
                // is played from getAdapterPosition(). The dialog is dismissed either way.
                app.getService().playSongAtPosition(getAdapterPosition());
            } else {
                app.getPlaybackController().playSongAt(queue, getAdapterPosition());
            }
            dialog.dismiss();
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }

    /**
     * With the service running, the playing title is compared with this row's title ignoring case,
     * so every row with that title shows the visualizer.
     */
    @Override
    public void onBindViewHolder(@NonNull QueueViewHolder queueViewHolder, int i) {
        try {
            currentTitle = queue.get(i).title;

            if (app.isServiceRunning()) {
                if (!app.getService().getNowPlaying().getTitle().equalsIgnoreCase(currentTitle)) {
                    queueViewHolder.visualizer.setVisibility(View.INVISIBLE);
                } else {
                    queueViewHolder.visualizer.setVisibility(View.VISIBLE);
                }
            } else {
                // Without the service, the stored CURRENT_SONG_POSITION picks the playing row,
                // defaulting to 0; a position past the end marks no row. Matching is by title, so
                // rows sharing that title also show the visualizer.
                int position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                if (position >= queue.size() || !queue.get(position).title
                        .equalsIgnoreCase(currentTitle)) {
                    queueViewHolder.visualizer.setVisibility(View.INVISIBLE);
                } else {
                    queueViewHolder.visualizer.setVisibility(View.VISIBLE);
                }
            }
            queueViewHolder.titleText.setText(queue.get(i).title);
            queueViewHolder.artistText.setText(queue.get(i).artist);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
