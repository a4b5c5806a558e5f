/*
 * Shows artists as grid cells, each with the artist name and a "tracks | albums" line built from
 * plural resources, and plays an artist's songs when its cell is tapped. setItems swaps in the
 * list and redraws, and until it is called the grid is empty. A tap looks up that artist's songs
 * through MediaStoreQueries, starts playback at the first song through the app's playback
 * controller, then broadcasts so the now-playing UI reloads its song list. getLabel gives the
 * first letter of an artist name for the LabelProvider interface.
 */
package com.welvirel.tl.ss.music.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.FontCache;
import com.welvirel.tl.ss.music.query.LabelProvider;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;

import java.util.ArrayList;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridHolder> implements LabelProvider {
    private Context context;
    private Common app;
    private ArrayList<Artist> items;

    public GridAdapter(Context context) {
        this.context = context;
        // The application object comes from the Common singleton rather than from the passed
        // context; only the click handler uses it, to reach the playback controller.
        app= (Common) Common.getInstance().getApplicationContext();
    }

    @Override
    public void onBindViewHolder(GridHolder holder, int position) {
        holder.titleText.setText(items.get(position).name);
        // The plural resource picks the wording for the count, so a count of 1 and a count of 5
        // can give different words.
        String temp_track = MusicUtils.makeLabel(context, R.plurals.Ntracks, items.get(position).trackCount);
        String temp_alb = MusicUtils.makeLabel(context.getApplicationContext(), R.plurals.Nalbums, items.get(position).albumCount);
        holder.subText.setText(temp_track + " | " + temp_alb);
    }

    @Override
    public GridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_view_item_sv, parent, false);
        return new GridHolder(view);
    }

    public void setItems(ArrayList<Artist> items) {
        // The list is kept by reference, and notifyDataSetChanged rebinds every visible cell.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public String getLabel(int position) {
        // A null list, an out-of-range position or an empty name all throw here and end in the "-"
        // fallback; for example, name "" makes charAt(0) throw.
        try {
            return String.valueOf(items.get(position).name.charAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "-";
    }

    @Override
    public int getItemCount() {
        // Before setItems is called the list is null, so the grid shows no cells.
        return (items == null) ? 0 : items.size();
    }

    class GridHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleText;
        private TextView subText;

        public GridHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.gridViewTitleText);
            subText = v.findViewById(R.id.gridViewSubText);
            titleText.setTypeface(FontCache.getTypeface(v.getContext().getApplicationContext(), "Futura-Book-Font"));
            subText.setTypeface(FontCache.getTypeface(v.getContext().getApplicationContext(), "Futura-Book-Font"));
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // The artist id goes to the query as a string; a bad index such as NO_POSITION
                // throws and is caught below, so nothing plays.
                ArrayList<Song> songs = MediaStoreQueries.querySongs("ARTIST", String.valueOf(items.get(getAdapterPosition()).id));
                // An artist with no songs leaves playback as it is and sends no broadcast.
                if (songs.size() > 0) {
                    app.getPlaybackController().playSongAt(songs, 0);
                    Intent broad = new Intent("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
                    // The flag tells the receiver that the song list itself changed, not just the
                    // current song.
                    broad.putExtra("CHANGE_LIST_SONG", true);
                    context.sendBroadcast(broad);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
