/*
 * Backs a song list whose adapter position 0 is a header row, followed by one row per song, so a
 * song's index is its adapter position minus 1. A normal tap plays the list from that song through
 * PlaybackController. A long press enters selection mode, where taps toggle selectedFlags, an int
 * array parallel to songs holding 1 for selected and 0 otherwise. The play, add, share and get
 * actions rebuild selectedSongs from these flags, while removal and the tag editor read them
 * directly. The SongListListener hears of taps, long presses and header buttons. selectedFlags
 * stays null until setSongs runs, so selection code needs songs set first.
 */
package com.welvirel.tl.ss.music.songlist;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.edge.model.visuaeffect.bar.MusicVisualizer;
import com.welvirel.tl.ss.music.callbacks.FragmentHost;
import com.welvirel.tl.ss.music.model.AddOptionData;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.query.LabelProvider;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.tagEditor.Id3TagEditorActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

/*
 Adapter class which backs the RecyclerView in SongListFragment.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongListBaseViewHolder> implements LabelProvider {

    /**
     * Callbacks to the owner. Every position passed is a song index, not an adapter position.
     */
    public interface SongListListener {

        void onSelectionChanged(boolean selectAllMode, int position, int selectedSongCount);

        void onSongClicked(boolean selectionMode, int selectedSongCount, int clickedPosition, TextView titleText, TextView subText, Song clickedSong);

        void onHeaderClicked(ImageView sortButton, TextView playAllButton, TextView shuffleButton);
    }

    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_SONG = 1;
    /**
     * Its refresh() is called after a normal tap starts playback.
     */
    private FragmentHost refresher;
    private SongListListener listener;

    /**
     * Read for listType and listId when the header is built, and for its activity when the tag
     * editor opens.
     */
    SongListFragment host;
    /**
     * True while rows show their check icons. It is set by enterSelectionMode or a long press and
     * cleared by exitSelectionMode.
     */
    boolean selectionMode = false;
    /**
     * Becomes true only on a long press made while selection mode is already on. It is reported
     * through onSelectionChanged and cleared by exitSelectionMode.
     */
    private boolean selectAllMode = false;
    /**
     * Adjusted by one on each toggle, set to the full length or 0 by setAllSelected, and reset to
     * 0 by exitSelectionMode.
     */
    private int selectedCount = 0;

    private Context context;
    /**
     * songs is the list reference given to setSongs. selectedSongs is a single reused list that
     * each selection action clears and rebuilds.
     */
    private ArrayList<Song> songs, selectedSongs;
    /**
     * One entry per song index, 1 when selected. It is null until setSongs, and replaced by a
     * zeroed array in setSongs and exitSelectionMode.
     */
    private int[] selectedFlags;
    private Common app;

    public SongListAdapter(SongListFragment host, FragmentHost refresher, SongListListener listener, String listTag) {
        this.context = host.getContext();
        this.host = host;
        app = (Common) context.getApplicationContext();
        this.listener = listener;
        songs = new ArrayList<Song>();
        selectedSongs = new ArrayList<Song>();
        this.refresher = refresher;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    @Override
    public void onBindViewHolder(SongListBaseViewHolder baseViewHolder, int adapterPosition) {
        // For the header this gives -1, which its branch never reads.
        int position = adapterPosition - 1;
        int viewType = this.getItemViewType(adapterPosition);

        switch (viewType) {
            case ITEM_VIEW_TYPE_HEADER: {
                HeaderViewHolder holder = (HeaderViewHolder) baseViewHolder;
                // In selection mode the header is dimmed to 30% alpha while floatView is made
                // visible. Leaving the mode restores both.
                if (selectionMode) {
                    holder.floatView.setVisibility(View.VISIBLE);
                    holder.header.setAlpha(0.3f);
                } else {
                    holder.floatView.setVisibility(View.GONE);
                    holder.header.setAlpha(1f);
                }
            }
            break;
            case ITEM_VIEW_TYPE_SONG: {
                SongViewHolder holder = (SongViewHolder) baseViewHolder;
                if (selectionMode) {
                    holder.selectLayout.setVisibility(View.VISIBLE);

                    // Exactly one of the two icons is visible, chosen by the flag at the song
                    // index.
                    if (selectedFlags[position] == 1) {
                        holder.checkedIcon.setVisibility(View.VISIBLE);
                        holder.uncheckedIcon.setVisibility(View.GONE);
                    } else {
                        holder.uncheckedIcon.setVisibility(View.VISIBLE);
                        holder.checkedIcon.setVisibility(View.GONE);
                    }
                } else {
                    holder.selectLayout.setVisibility(View.GONE);
                }

                holder.titleText.setText(songs.get(position).title);

                holder.subText.setText(songs.get(position).artist);

                // The playing song is matched by title, ignoring case, rather than by id, so every
                // row with that title gets the highlight.
                String currentSongTitle = app.isServiceRunning() && app.getService().isPlaying() ? app.getService().getCurrentSong().title : "";

                Random random = new Random();
                // A new random value on every bind, from -1000 down to -3000999. As ARGB ints
                // these all have the top byte 0xFF, so the color is opaque but changes each time
                // the row is rebound.
                int color = -1000 - random.nextInt(3000000);

                if (!selectionMode && songs.get(position).title.equalsIgnoreCase(currentSongTitle)) {
                    holder.titleText.setTextColor(color);
                    holder.subText.setTextColor(color);
                    holder.visualizer.setColor(color);

                    if (app.isServiceRunning() && app.getService().isPlaying()) {
                        holder.visualizer.setVisibility(View.VISIBLE);
                    } else {
                        holder.visualizer.setVisibility(View.GONE);
                    }
                } else {
                    // Non-matching rows are reset to white, with the subtitle at 70%, because a
                    // recycled holder may still carry an earlier highlight or visualizer.
                    holder.titleText.setTextColor(context.getResources().getColor(R.color.white));
                    holder.subText.setTextColor(context.getResources().getColor(R.color.white));
                    holder.subText.setAlpha(0.7f);
                    holder.visualizer.setVisibility(View.GONE);
                }

                try {
                    // Picasso loads the album-art URI for albumId into the cover. If building the
                    // URI throws, the image resource is cleared instead.
                    Picasso.get().load(MusicUtils.getAlbumArtUri(songs.get(position).albumId).toString()).into(holder.coverImage);
                    holder.coverImage.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.coverImage.setImageResource(0);
                }

            }
            break;
        }
    }

    @Override
    public SongListBaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_item_song_page_pro, viewGroup, false);

        if (viewType == ITEM_VIEW_TYPE_SONG) {
            return new SongViewHolder(view);
        } else if (viewType == ITEM_VIEW_TYPE_HEADER) {
            View headerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.song_header, viewGroup, false);
            return new HeaderViewHolder(headerView);
        }

        // Any view type other than header or song falls back to a song holder.
        return new SongViewHolder(view);
    }

    /**
     * Plays only the selected songs, in list order, starting with the first. Nothing plays when
     * none are selected, but ACTION_STOP_EDITMODE is broadcast either way. A NullPointerException,
     * for example from unallocated flags, is caught and printed.
     */
    void playSelected() {
        try {
            selectedSongs.clear();

            for (int i = 0; i < selectedFlags.length; i++) {
                if (selectedFlags[i] == 1) {
                    selectedSongs.add(songs.get(i));
                }
            }
            if (selectedSongs != null && selectedSongs.size() > 0) {
                // The reused selectedSongs list itself is handed over, and PlaybackController
                // keeps that reference in its songs field.
                app.getPlaybackController().playSongAt(selectedSongs, 0);
            }
            Intent stopActionIntent = new Intent();
            stopActionIntent.setAction("ACTION_STOP_EDITMODE");
            context.sendBroadcast(stopActionIntent);
        } catch (NullPointerException npex) {
            npex.printStackTrace();
        }
    }

    /**
     * Opens add options for the selected songs and does nothing when none are selected. The intent
     * is offered first through the context as an SSmusicActivity, then as an ActivityCommon. It is
     * started as a plain activity only when both attempts throw. No stop-edit broadcast is sent
     * here.
     */
    void openAddOptions() {

        selectedSongs.clear();

        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i] == 1) {
                selectedSongs.add(songs.get(i));
            }
        }
        if (selectedSongs != null && selectedSongs.size() > 0) {
            Intent intent = new Intent(context, AddOptionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("BOTTOM_ADD_DATA", new AddOptionData(selectedSongs));

            try {
                ((SSmusicActivity) context).handleIntent(intent);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    ((ActivityCommon) context).showAddOptions(intent);
                } catch (Exception ex) {
                    context.startActivity(intent);
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the tag editor for the selected song with the lowest index, ignoring any others. It
     * returns without action when nothing is selected, and the result goes to the host fragment's
     * activity.
     */
    void openTagEditor() {
        int position = -1;
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i] == 1) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            return;
        }
        Intent tagEditorIntent = new Intent(context, Id3TagEditorActivity.class);
        tagEditorIntent.putExtra("SONG_PATH", songs.get(position).path);
        tagEditorIntent.putExtra("ALBUM_ID", songs.get(position).albumId);
        host.getActivity().startActivityForResult(tagEditorIntent, 3565);
    }

    /**
     * Returns the shared selectedSongs list itself, so the next selection action clears and
     * refills the same object the caller holds.
     */
    ArrayList<Song> getSelectedSongs() {
        selectedSongs.clear();
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i] == 1) {
                selectedSongs.add(songs.get(i));
            }
        }
        return selectedSongs;
    }

    /**
     * Removes the selected songs from the list: "-2", "-3" and "-4" go to PlaylistManager. Any
     * other tag is parsed as a playlist id, and a non-numeric tag throws NumberFormatException.
     */
    void removeSelectedFromList(String tag) {
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i] == 1) {
                if (tag.equalsIgnoreCase("-2")) {
                    PlaylistManager.getInstance(context).removeFromFavorites(songs.get(i).id);
                } else if (tag.equalsIgnoreCase("-3")) {
                    PlaylistManager.getInstance(context).removeTopTrack(songs.get(i).id);
                } else if (tag.equalsIgnoreCase("-4")) {
                    PlaylistManager.getInstance(context).removeRecentSong(songs.get(i).id);
                } else {
                    MusicUtils.removeFromPlaylist(context, songs.get(i).id, Long.parseLong(tag));
                }
            }
        }
    }

    /**
     * Sets every flag and makes the count match. For example, 12 songs give selectedCount 12. The
     * listener is not called here.
     */
    void setAllSelected(boolean value) {
        if (value) {
            for (int i = 0; i < selectedFlags.length; i++) selectedFlags[i] = 1;
            selectedCount = selectedFlags.length;
        } else {
            for (int i = 0; i < selectedFlags.length; i++) selectedFlags[i] = 0;
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Shows the check icons without selecting anything. The listener receives position 0 and count
     * 0.
     */
    void enterSelectionMode() {
        selectionMode = true;
        listener.onSelectionChanged(selectAllMode, 0, 0);
        notifyDataSetChanged();
    }

    /**
     * Shares the selected songs when at least one is selected, then broadcasts
     * ACTION_STOP_EDITMODE either way. Unlike playSelected, an exception here is not caught.
     */
    void shareSelectedSongs() {
        selectedSongs.clear();
        for (int i = 0; i < selectedFlags.length; i++) {
            if (selectedFlags[i] == 1) {
                selectedSongs.add(songs.get(i));
            }
        }
        if (selectedSongs != null && selectedSongs.size() > 0) {
            MusicUtils.shareSongs(context, selectedSongs);
        }
        Intent stopActionIntent = new Intent();
        stopActionIntent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(stopActionIntent);
    }

    void exitSelectionMode() {
        selectionMode = false;
        selectAllMode = false;
        // A fresh zeroed array clears every selection and is sized to the current list.
        selectedFlags = new int[songs.size()];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list itself rather than a copy. If songs is null, size() throws after the
     * assignment, so songs becomes null, the old flags remain, and the exception is printed.
     */
    public void setSongs(ArrayList<Song> songs) {
        try {
            this.songs = songs;
            selectedFlags = new int[songs.size()];
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLabel(int position) {
        try {
            // The position indexes songs directly. An empty list or empty title gives "-", and so
            // does any exception, such as one from an out-of-range position.
            if (songs.size() > 0 && !songs.get(position).title.equalsIgnoreCase("")) {
                return String.valueOf(songs.get(position).title.charAt(0));
            } else {
                return "-";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, so a null or empty list still shows the header row alone.
        return songs != null ? songs.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return ITEM_VIEW_TYPE_HEADER;
        }
        return ITEM_VIEW_TYPE_SONG;
    }

    class HeaderViewHolder extends SongListBaseViewHolder implements View.OnClickListener {
        ImageView sortButton;
        TextView shuffleButton, playAllButton;
        RelativeLayout header;
        View floatView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.header);
            sortButton = itemView.findViewById(R.id.sort_song);
            playAllButton = itemView.findViewById(R.id.song_playall);
            shuffleButton = itemView.findViewById(R.id.song_shuffall);
            floatView = itemView.findViewById(R.id.float_view);
            sortButton.setOnClickListener(this);
            playAllButton.setOnClickListener(this);
            shuffleButton.setOnClickListener(this);

            try {
                // The sort button is hidden for playlist lists unless listId is "-2". A
                // NullPointerException from an unset listType or listId is caught and leaves the
                // button shown.
                if (host.listType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName()) && !host.listId.equalsIgnoreCase("-2")) {
                    sortButton.setVisibility(View.GONE);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClick(View view) {
            try {
                // Exactly one argument is non-null in each call, which tells the listener which
                // header button was tapped.
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        switch (view.getId()) {
                            case R.id.sort_song:
                                listener.onHeaderClicked(sortButton, null, null);
                                break;
                            case R.id.song_playall:
                                listener.onHeaderClicked(null, playAllButton, null);
                                break;
                            case R.id.song_shuffall:
                                listener.onHeaderClicked(null, null, shuffleButton);
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class SongViewHolder extends SongListBaseViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView titleText, subText;
        private ImageView coverImage, defaultImage, uncheckedIcon, checkedIcon;
        private View rowView;
        private RelativeLayout selectLayout;

        private MusicVisualizer visualizer;

        public SongViewHolder(View view) {
            super(view);
            rowView = view;

            titleText = view.findViewById(R.id.listViewTitleText);
            subText = view.findViewById(R.id.listViewSubText);
            coverImage = view.findViewById(R.id.listViewLeftIcon);
            defaultImage = view.findViewById(R.id.image_song_default);
            defaultImage.setVisibility(View.VISIBLE);
            selectLayout = view.findViewById(R.id.select_song);
            visualizer = view.findViewById(R.id.visualizer);
            checkedIcon = view.findViewById(R.id.has_choose);
            uncheckedIcon = view.findViewById(R.id.has_not_choose);
            rowView.setOnClickListener(SongViewHolder.this);
            rowView.setOnLongClickListener(SongViewHolder.this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;

            try {

                position = position - 1; //For Header at the top

                if (selectionMode) {
                    // In selection mode a tap toggles the flag and adjusts the count by one. The
                    // listener gets the new count and the song, then every row rebinds to update
                    // its icons. If selectedFlags is null, the throw is caught by the outer
                    // handler.
                    if (selectedFlags[position] == 1) {
                        selectedCount--;
                        selectedFlags[position] = 0;
                    } else {
                        selectedCount++;
                        selectedFlags[position] = 1;
                    }

                    if (listener != null)
                        listener.onSongClicked(true, selectedCount, position, titleText, subText, songs.get(position));

                    notifyDataSetChanged();
                } else {
                    try {
                        // The adapter's full list is passed without copying, and playback starts
                        // at the tapped song. If playSongAt or refresh throws, the catch still
                        // lets onSongClicked run below.
                        app.getPlaybackController().playSongAt(songs, position);
                        refresher.refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (listener != null && position != RecyclerView.NO_POSITION)
                        listener.onSongClicked(false, 0, position, titleText, subText, songs.get(position));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            try {
                // Computed before the NO_POSITION guard. When there is no position, the guard
                // skips the body, so this value is never used.
                int position = getAdapterPosition() - 1;

                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // The first long press only turns selection mode on. A long press made while
                    // it is already on also sets selectAllMode. Either way the pressed row's flag
                    // toggles, as with a tap.
                    if (selectionMode) selectAllMode = true;
                    selectionMode = true;

                    if (selectedFlags[position] == 1) {
                        selectedCount--;
                        selectedFlags[position] = 0;
                    } else {
                        selectedCount++;
                        selectedFlags[position] = 1;
                    }

                    listener.onSelectionChanged(selectAllMode, position, selectedCount);

                    notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true consumes the long press, so onClick does not also fire for the same
            // gesture.
            return true;
        }
    }

    class SongListBaseViewHolder extends RecyclerView.ViewHolder {
        public SongListBaseViewHolder(View itemView) {
            super(itemView);
        }
    }
}
