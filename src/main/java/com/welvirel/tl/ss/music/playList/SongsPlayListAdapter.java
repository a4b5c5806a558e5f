/*
 * Shows songs as checkable rows and keeps the picked ones in the public selectedSongs list, which
 * outside code can read. Ticked state is matched by song id, so updateList can swap in a fresh
 * list while the untouched selection still shows on matching rows. A tap toggles the song in or
 * out and rebinds just that row.
 */
package com.welvirel.tl.ss.music.playList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.LabelProvider;

import java.util.ArrayList;

/**
 * The songs to pick from for a playlist; a tap ticks or unticks a song.
 */
public class SongsPlayListAdapter extends RecyclerView.Adapter<SongsPlayListAdapter.SongHolder> implements LabelProvider {

    public ArrayList<Song> selectedSongs = new ArrayList<>();
    private ArrayList<Song> songs = new ArrayList<>();

    public SongsPlayListAdapter(long playlistId, Context context) {
    }

    public void updateList(ArrayList<Song> list) {
        songs = list;
        notifyDataSetChanged();
    }

    /**
     * Linear scan by id that returns the position in selectedSongs or -1, so equal ids from
     * different Song objects count as the same song.
     */
    private int indexOfSelected(Song song) {
        for (int i = 0; i < selectedSongs.size(); i++) {
            if (selectedSongs.get(i).id == song.id)
                return i;
        }
        return -1;
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_check, parent, false));
    }

    @Override
    public void onBindViewHolder(SongHolder holder, int position) {
        holder.title.setText(songs.get(position).title);
        holder.artist.setText(songs.get(position).artist);
        // The box is set on every bind because recycled rows keep the last song's state.
        holder.check.setChecked(indexOfSelected(songs.get(position)) >= 0);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public String getLabel(int index) {
        String title = songs.get(index).title;
        // A null or empty title gives "-", otherwise its first character.
        return title == null || title.isEmpty() ? "-" : title.substring(0, 1);
    }

    class SongHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CheckBox check;
        private TextView title;
        private TextView artist;

        SongHolder(View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.song_check);
            title = itemView.findViewById(R.id.listViewTitleText);
            artist = itemView.findViewById(R.id.listViewSubText);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap while the row is being removed or rebound has no position and is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            Song song = songs.get(getAdapterPosition());
            int index = indexOfSelected(song);
            // Tapping a ticked song removes its entry and tapping an unticked one appends it, so a
            // double tap leaves the selection as it was.
            if (index >= 0)
                selectedSongs.remove(index);
            else
                selectedSongs.add(song);
            notifyItemChanged(getAdapterPosition());
        }
    }
}
