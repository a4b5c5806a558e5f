/*
 * Binds a list of playlists to rows that show each name, with fixed artwork on the first four
 * positions. It also supplies a one-letter label per row through LabelProvider. A tap on a row or
 * its image builds an intent for ActivityCommon that carries the playlist name, this caller's
 * class name and the playlist id as a string. That intent goes to the hosting SSmusicActivity's
 * handleIntent rather than being started here. The list is the one passed to the constructor, and
 * no method here replaces or edits it.
 */
package com.welvirel.tl.ss.main.playlist;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.query.LabelProvider;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder>
        implements LabelProvider {
    Context context;
    private PlaylistFragment fragment = null;
    private ArrayList<Playlist> playlists = null;

    public PlaylistAdapter(PlaylistFragment fragment,
                           ArrayList<Playlist> playlists) {
        this.fragment = fragment;
        // The fragment must already be attached to an activity here. The application context kept
        // here is the one the click intent is built on.
        this.context = fragment.getActivity().getApplicationContext();
        this.playlists = playlists;
    }

    @Override
    public String getLabel(int pos) {
        // The label is the first character of the playlist's name, so "Rock" gives "R". An empty
        // list yields "-" instead.
        if (playlists.size() > 0) {
            return String.valueOf(playlists.get(pos).name.charAt(0));
        }
        return "-";
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.default_playlist_item, viewGroup, false);
        return new PlaylistViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the view shows nothing rather than failing.
        return playlists == null ? 0 : playlists.size();
    }

    @Override
    public void onBindViewHolder(PlaylistViewHolder playlistViewHolder, int position) {

        playlistViewHolder.titleView.setText(playlists.get(position).name);
        // Only the first four positions get fixed default artwork. Later rows show none, whatever
        // a recycled row held.
        switch (position) {
            case 0:
                playlistViewHolder.imageView.setImageResource(R.drawable.def1);
                return;
            case 1:
                playlistViewHolder.imageView.setImageResource(R.drawable.def2);
                return;
            case 2:
                playlistViewHolder.imageView.setImageResource(R.drawable.def3);
                return;
            case 3:
                playlistViewHolder.imageView.setImageResource(R.drawable.def4);
                return;
            default:
                playlistViewHolder.imageView.setImageDrawable(null);
        }

    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleView;
        private ImageView imageView;

        public PlaylistViewHolder(View v) {

            super(v);

            titleView = v.findViewById(R.id.title);
            TextView descriptionView = v.findViewById(R.id.sub_title);
            imageView = v.findViewById(R.id.def_image);
            // The image and the whole row share one listener, so tapping either opens the same
            // playlist.
            imageView.setOnClickListener(this);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            try {

                Intent intent = new Intent(context, ActivityCommon.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // getAdapterPosition is read at click time, so the row's current position is used
                // rather than the one it was bound at. During layout changes it can be -1; the get
                // then throws, and the catch below absorbs it.
                intent.putExtra("TITLE_FRAGMENT", playlists.get(getAdapterPosition()).name);
                intent.putExtra("CALL_FROM_CLASS", PlaylistFragment.class.getSimpleName());
                // The numeric id is sent as text, so id 12 travels as "12".
                String value = String.valueOf(playlists.get(getAdapterPosition()).id);

                intent.putExtra("ADAPTER_VALUE", value);
                ((SSmusicActivity) fragment.getActivity()).handleIntent(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
