/*
 * Lists songs below a single header row in a RecyclerView. The header offers play-all, which turns
 * shuffle mode off and plays from the first song, and shuffle, which turns it on and passes the
 * whole list to the playback controller. Each song row shows its title and formatted duration, is
 * coloured when its title matches the song the running service is playing, and starts playback at
 * its own index when tapped. Adapter positions are one ahead of song indices throughout.
 */
package com.welvirel.tl.ss.main.songs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;

import java.util.ArrayList;
import java.util.Random;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.BaseViewHolder> {

    private ArrayList<Song> songs;
    private Context context;
    /**
     * Song index last started from this adapter, written by row taps and play-all.
     */
    private int startIndex;
    private Common app;

    public SongListAdapter(Context context) {
        songs = new ArrayList<>();
        this.context  = context;
        app = (Common) context.getApplicationContext();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // row 0 is the header, songs start at row 1
        int newPosition = position -1;
        switch (getItemViewType(position)) {
            case 0:
                // The header needs no per-row data, so nothing is bound.
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                break;
            case 1:
                SongViewHolder itemHolder = (SongViewHolder) holder;

                String currentTitle;
                // A title is taken only while the service is playing; a paused or stopped service
                // leaves it empty.
                if(app.isServiceRunning() && app.getService().isPlaying()){
                    currentTitle = app.getService().getCurrentSong().title;
                } else {
                    currentTitle = "";
                }
                // the playing song is highlighted with a random colour
                int color = -1000 - new Random().nextInt(3000000);
                itemHolder.nameText.setText(songs.get(newPosition).title);
                // Duration is divided by 1000 before formatting, so 215000 becomes 215.
                itemHolder.durationText.setText(MusicUtils.formatDuration(context, songs.get(newPosition).duration / 1000L));
                // Matching is by title ignoring case, so every song sharing the playing title is
                // coloured.
                if (songs.get(newPosition).title.equalsIgnoreCase(currentTitle)) {
                    itemHolder.nameText.setTextColor(color);
                    itemHolder.durationText.setTextColor(color);
                } else {
                    itemHolder.nameText.setTextColor(context.getResources().getColor(R.color.white));
                    itemHolder.durationText.setTextColor(context.getResources().getColor(R.color.white));
                }
        }
    }


    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The item layout is inflated first and replaced by the header layout only for type 0; any
        // other type gets a song holder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_child_album, parent, false);
        if (viewType == 1) {
            return new SongViewHolder(view);
        } else if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            return new SongViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        // One header row plus one per song: 10 songs give 11 rows, and a null list leaves just the
        // header.
        return songs != null ? 1 + songs.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0;
        else
            return 1;
    }

    class BaseViewHolder extends RecyclerView.ViewHolder{
        public BaseViewHolder(View view) {
            super(view);
        }
    }

    class SongViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView nameText;
        private TextView durationText;
        public SongViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name_item);
            durationText = itemView.findViewById(R.id.duration_item);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // Adapter position minus one is the song index, so tapping row 3 plays songs[2].
                startIndex = getAdapterPosition() - 1;
                app.getPlaybackController().playSongAt(songs, getAdapterPosition() - 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    class HeaderViewHolder extends BaseViewHolder implements View.OnClickListener{
        TextView playAllButton;
        TextView shuffleButton;
        ImageView sortIcon;
        View floatView;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            RelativeLayout header = itemView.findViewById(R.id.header);
            sortIcon = itemView.findViewById(R.id.sort_song);
            sortIcon.setVisibility(View.GONE);
            playAllButton = itemView.findViewById(R.id.song_playall);
            shuffleButton = itemView.findViewById(R.id.song_shuffall);
            floatView = itemView.findViewById(R.id.float_view);
            shuffleButton.setOnClickListener(this);
            playAllButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Each button writes SHUFFLE_MODE before calling the controller: play-all stores 0
                // and starts at song 0, shuffle stores 1 and passes the whole list.
                switch (v.getId()) {
                    case R.id.song_playall:
                        try{
                            Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
                            app.getPlaybackController().playSongAt(songs, 0);
                            startIndex = 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.song_shuffall:
                        try{
                            Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                            app.getPlaybackController().shuffleSongs(songs);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the list by reference and rebinds all rows, header included.
     */
    public void setSongs(ArrayList<Song> changedSongs) {
        songs = changedSongs;
        notifyDataSetChanged();
    }
}
