/*
 * Binds Playlist records to rows showing their names and gives the fast-scroll label from each
 * name's first character. On tap it loads that playlist's songs through MediaStoreQueries and
 * hands them to the app's playback controller.
 */
package com.welvirel.tl.ss.music.playList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.FontCache;
import com.welvirel.tl.ss.music.query.LabelProvider;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;

import java.util.ArrayList;

/**
 * The edge panel's playlist list; a tap plays the playlist from its first song.
 */
public class PlaylistAdapterSv extends RecyclerView.Adapter<PlaylistAdapterSv.PlaylistHolder> implements LabelProvider {
    private Common app;
    private ArrayList<Playlist> playlists = new ArrayList<>();

    public PlaylistAdapterSv(Context context) {
        app = (Common) context.getApplicationContext();
    }

    /**
     * Replaces the list without notifying the view, so the caller must trigger a refresh
     * afterwards.
     */
    public void setPlaylists(ArrayList<Playlist> playlists) {
        this.playlists = playlists;
    }

    @Override
    public PlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaylistHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_song_page_sv, parent, false));
    }

    @Override
    public void onBindViewHolder(PlaylistHolder holder, int position) {
        holder.titleText.setText(playlists.get(position).name);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return playlists == null ? 0 : playlists.size();
    }

    @Override
    public String getLabel(int position) {
        // A null list, a null or empty name or an out-of-range index all fall through to the catch
        // and give "-".
        try {
            return String.valueOf(playlists.get(position).name.charAt(0));
        } catch (Exception e) {
            return "-";
        }
    }

    class PlaylistHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleText;

        PlaylistHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.listViewTitleText);
            // The typeface is looked up by name through FontCache once per new holder, not on each
            // bind.
            titleText.setTypeface(FontCache.getTypeface(v.getContext().getApplicationContext(), "Futura-Book-Font"));
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The query kind "PLAYLISTS" with the playlist id as a string selects its songs; an
            // empty result starts nothing.
            ArrayList<Song> songs = MediaStoreQueries.querySongs("PLAYLISTS", String.valueOf(playlists.get(getAdapterPosition()).id));
            if (songs.size() > 0) app.getPlaybackController().playSongAt(songs, 0);
        }
    }
}
