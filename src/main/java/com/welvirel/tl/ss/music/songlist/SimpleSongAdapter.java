/*
 * Shows a flat list of songs with title, artist and duration, and starts playback of the whole
 * list at the tapped row. The adapter owns its list and refills it through replaceSongs. A tap
 * hands a copy of that list and the row's position to the app's PlaybackController, then
 * broadcasts an intent asking the now-playing UI to update. Unlike SongListAdapter there is no
 * header row, so adapter positions are song indices.
 */
package com.welvirel.tl.ss.music.songlist;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.FontCache;
import com.welvirel.tl.ss.music.query.LabelProvider;
import com.welvirel.tl.ss.music.query.MusicUtils;

import java.util.ArrayList;

/*
 Simple song adapter that plays the tapped song.
 */
public class SimpleSongAdapter extends RecyclerView.Adapter<SimpleSongAdapter.SimpleBaseViewHolder> implements LabelProvider {

    private Context context;
    /**
     * Created once in the constructor and afterwards only cleared and refilled by replaceSongs, so
     * this reference never changes.
     */
    private ArrayList<Song> songs;
    private Common app;

    public SimpleSongAdapter(Context context, boolean isDraggingEnabled) {
        this.context = context;
        app = (Common) context.getApplicationContext();
        songs = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(SimpleBaseViewHolder baseViewHolder, int position) {
        baseViewHolder.getItemViewType();

        SimpleSongViewHolder holder = (SimpleSongViewHolder) baseViewHolder;

        holder.titleText.setText(songs.get(position).title);

        holder.subText.setText(songs.get(position).artist);

        // Duration is divided by 1000 before formatting, so it is treated as milliseconds. For
        // example, 215000 is passed on as 215.
        holder.rightSubText.setText(MusicUtils.formatDuration(context, songs.get(position).duration / 1000L));

    }

    @Override
    public SimpleBaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_item_song_page_sv, viewGroup, false);
        return new SimpleSongViewHolder(view);
    }

    /**
     * Elements are copied into the adapter's own list, so later changes to the caller's list do
     * not show here. A null argument makes addAll throw after the list has already been cleared.
     */
    public void replaceSongs(ArrayList<Song> songs) {
        this.songs.clear();
        this.songs.addAll(songs);
        notifyDataSetChanged();
    }

    @Override
    public String getLabel(int position) {
        try {
            // The label is the title's first character. An empty title or an out-of-range position
            // throws, and the catch returns "-" instead.
            return String.valueOf(songs.get(position).title.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    @Override
    public int getItemCount() {
        return songs == null ? 0 : songs.size();
    }

    class SimpleBaseViewHolder extends RecyclerView.ViewHolder {
        public SimpleBaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    class SimpleSongViewHolder extends SimpleBaseViewHolder implements View.OnClickListener {
        private TextView titleText, subText, rightSubText;

        public SimpleSongViewHolder(View view) {
            super(view);

            titleText = view.findViewById(R.id.listViewTitleText);
            subText = view.findViewById(R.id.listViewSubText);
            rightSubText = view.findViewById(R.id.listViewRightSubText);

            // The same cached font is fetched for all three text views through the application
            // context.
            titleText.setTypeface(FontCache.getTypeface(view.getContext().getApplicationContext(), "Futura-Book-Font"));
            subText.setTypeface(FontCache.getTypeface(view.getContext().getApplicationContext(), "Futura-Book-Font"));
            rightSubText.setTypeface(FontCache.getTypeface(view.getContext().getApplicationContext(), "Futura-Book-Font"));

            view.setOnClickListener(SimpleSongViewHolder.this);
        }

        @Override
        public void onClick(View view) {
            try {
                // There is no header, so the adapter position is the song index directly. A copy
                // is passed on, so a later replaceSongs leaves the list PlaybackController stored.
                app.getPlaybackController().playSongAt(new ArrayList<>(songs), getAdapterPosition());

                // Sent only after playSongAt returns. If it throws, the catch skips the broadcast.
                // The extra CHANGE_LIST_SONG is set to true.
                Intent updateUiIntent = new Intent("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
                updateUiIntent.putExtra("CHANGE_LIST_SONG", true);
                context.sendBroadcast(updateUiIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
