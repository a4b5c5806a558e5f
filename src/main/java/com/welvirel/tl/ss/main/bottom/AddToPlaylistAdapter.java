/*
 * Backs a RecyclerView of playlists in one of two modes, picked by which constructor is used.
 * Built from an activity with songs, it works as a picker: three fixed rows (create, current
 * queue, favorites) come before the playlists, and tapping a row sends the songs there and, except
 * for create, finishes the activity. Built from a PlaylistFragment, it lists only playlists and
 * has an edit mode in which taps and long presses toggle entries in selections, with selectedCount
 * kept in step and each change announced through an ACTION_CLICK_ON_EDIT_MODE broadcast. The bulk
 * actions at the end read selections, so setPlaylists or resetSelection must run before them.
 */
package com.welvirel.tl.ss.main.bottom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.createplaylist.CreatePlaylistDialog;
import com.welvirel.tl.ss.music.createplaylist.RenamePlaylistDialog;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.model.AddOptionData;
import com.welvirel.tl.ss.music.model.Playlist;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AddToPlaylistAdapter extends RecyclerView.Adapter<AddToPlaylistAdapter.ItemHolder> {
    /**
     * One 0/1 flag per playlist, index-aligned with playlists; only setPlaylists (in fragment
     * mode) and resetSelection create it, so it stays null until one of them runs.
     */
    private int[] selections;
    Context context;
    private ArrayList<Playlist> playlists;
    AppCompatActivity activity;
    /**
     * Null selects picker mode; binding, counting, clicks and setPlaylists all branch on it.
     */
    private PlaylistFragment fragment = null;
    public boolean editMode = false;
    /**
     * Set by the first long press after a reset so NEED_UPDATE_TITLE goes out once; only
     * resetSelection clears it.
     */
    boolean titleUpdated = false;
    /**
     * Number of 1 entries in selections; toggles, setAllSelected, setPlaylists and resetSelection
     * update it together with the array.
     */
    int selectedCount = 0;
    /**
     * In picker mode these are the songs to add; in fragment mode collectSelectedSongs reuses this
     * same list, clearing and refilling it.
     */
    ArrayList<Song> songs = new ArrayList<>();
    Common app;

    /**
     * Picker-mode constructor: fragment stays null, and the application context must be a Common
     * because it is cast directly.
     */
    AddToPlaylistAdapter(AppCompatActivity appCompatActivity, ArrayList<Song> songsToAdd) {
        playlists = new ArrayList<>();
        activity =  appCompatActivity;
        context =  appCompatActivity.getApplicationContext();
        songs = songsToAdd;
        app = (Common) appCompatActivity.getApplicationContext();
    }

    /**
     * Fragment-mode constructor: activity is left null and songs keeps its empty initial list.
     */
    public AddToPlaylistAdapter(PlaylistFragment fragment) {
        playlists = new ArrayList<>();
        this.fragment = fragment;
        context = fragment.getContext();
        app = (Common) fragment.getContext().getApplicationContext();

    }

    @Override
    @NonNull
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_add_botom, viewGroup, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder viewHolder, int position) {

        // Any exception while binding is printed, and the row is left partly bound.
        try {

            if (fragment != null) {
                // In edit mode the check area is shown and the filled or empty mark follows this
                // position's flag in selections.
                if(editMode){
                    viewHolder.selectArea.setVisibility(View.VISIBLE);
                    if(selections[position] == 1){
                        viewHolder.checkedIcon.setVisibility(View.VISIBLE);
                        viewHolder.uncheckedIcon.setVisibility(View.GONE);
                    } else {
                        viewHolder.uncheckedIcon.setVisibility(View.VISIBLE);
                        viewHolder.checkedIcon.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.selectArea.setVisibility(View.GONE);
                }
                // The icon is made visible before loading, because a recycled row may still have
                // it hidden after an earlier failed load.
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.title.setText(playlists.get(position).name);
                // The art URI comes from the album of the song MediaStoreQueries returns for this
                // playlist id.
                String uriArt = MusicUtils.getAlbumArtUri(MediaStoreQueries.getPlaylistSong(String.valueOf(playlists.get(position).id)).albumId).toString();
                Picasso.get().load(uriArt)
                        .into(viewHolder.icon, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                                viewHolder.icon.setVisibility(View.GONE);
                            }
                        });

            } else {
                // Picker rows start with the icon hidden and show it only when Picasso succeeds,
                // so fixed rows and rows whose art fails keep it hidden.
                viewHolder.icon.setVisibility(View.GONE);
                // the first three rows are fixed targets, playlists follow after them
                if (position == 0) {
                    viewHolder.defaultIcon.setImageResource(R.drawable.add_icon);
                    viewHolder.title.setText(R.string.create_playlist);
                } else if (position == 1){
                    viewHolder.defaultIcon.setImageResource(R.drawable.def_art);
                    viewHolder.title.setText(R.string.current_queue);
                } else if (position == 2){
                    viewHolder.defaultIcon.setImageResource(R.drawable.favorite_no);
                    viewHolder.title.setText(R.string.favorites);
                } else{
                    // Row 3 maps to playlists[0]; with two playlists, rows 3 and 4 show them.
                    viewHolder.title.setText(playlists.get(position - 3).name);
                    String uriArt = MusicUtils.getAlbumArtUri(MediaStoreQueries.getPlaylistSong(String.valueOf(playlists.get(position - 3).id)).albumId).toString();
                    Picasso.get().load(uriArt)
                            .into(viewHolder.icon, new Callback() {
                                @Override
                                public void onSuccess() {
                                    viewHolder.icon.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    viewHolder.icon.setVisibility(View.GONE);
                                }
                            });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Picker mode adds the three fixed rows, so two playlists give five rows; fragment mode
        // counts playlists alone. A null list gives 3 or 0.
        if (fragment == null) {
            if (playlists != null)
                return 3 + playlists.size();
            return 3;
        } else {
            if (playlists == null)
                return 0;
            return playlists.size();
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView icon;
        private TextView title;
        private ImageView defaultIcon;
        private RelativeLayout selectArea;
        private ImageView checkedIcon;
        private ImageView uncheckedIcon;


        ItemHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.listViewLeftIcon);
            title = itemView.findViewById(R.id.listViewTitleText);
            defaultIcon = itemView.findViewById(R.id.image_song_default);

            selectArea = itemView.findViewById(R.id.select_song);
            checkedIcon = itemView.findViewById(R.id.has_choose);
            uncheckedIcon = itemView.findViewById(R.id.has_not_choose);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Returns before any row lookup when getAdapterPosition() gives NO_POSITION.
            if(getAdapterPosition() == RecyclerView.NO_POSITION) return;
            if(fragment != null) {
                // Each tap flips the row's flag, changes selectedCount by one and broadcasts the
                // new count; the full refresh redraws every check mark.
                if(editMode){
                    if(selections[getAdapterPosition()] == 1) {
                        selectedCount--;
                        selections[getAdapterPosition()] = 0;
                    } else {
                        selectedCount++;
                        selections[getAdapterPosition()] = 1;
                    }
                    Intent intent = new Intent();
                    intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                    intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                    context.sendBroadcast(intent);
                    notifyDataSetChanged();
                } else {
                    // Outside edit mode, the playlist opens through the host. Here context comes
                    // from fragment.getContext() and is cast to SSmusicActivity.
                    Intent intent = new Intent(context, ActivityCommon.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("TITLE_FRAGMENT", playlists.get(getAdapterPosition()).name);
                    intent.putExtra("CALL_FROM_CLASS",
                            PlaylistFragment.class.getSimpleName());
                    intent.putExtra("ADAPTER_VALUE", String.valueOf(playlists.get(getAdapterPosition()).id));
                    ((SSmusicActivity) context).handleIntent(intent);
                }
            } else {
                // Picker mode: row 0 opens the create dialog and keeps the activity open. Rows 1
                // and 2 go to the queue and favorites, and row 3 onward to playlists[position -
                // 3]; after any of these the activity is finished.
                if (getAdapterPosition() == 0) {
                    if( songs!= null)
                        new CreatePlaylistDialog(context, songs).show(activity.getSupportFragmentManager(), "FRAGMENT_TAG");
                } else  {
                    if(getAdapterPosition() == 1){
                        app.getPlaybackController().appendToQueue(songs);
                    } else if (getAdapterPosition() == 2) {
                        PlaylistManager playlistManager = PlaylistManager.getInstance(context);
                        playlistManager.addToFavorites(songs);
                    }
                    else {
                        MusicUtils.addSongsToPlaylist(context, playlists.get(getAdapterPosition() - 3).id, songs);
                    }
                    activity.finish();
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press enters edit mode and toggles that row at once. NEED_UPDATE_TITLE is
            // only sent on the first press after a reset, because titleUpdated stays true until
            // resetSelection. The press is consumed there, so no click follows it to toggle the row
            // back; elsewhere it is left unconsumed.
            if (fragment != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                editMode = true;
                if (selections[getAdapterPosition()] == 1) {
                    selectedCount--;
                    selections[getAdapterPosition()] = 0;
                } else {
                    selectedCount++;
                    selections[getAdapterPosition()] = 1;
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedCount);
                if(!titleUpdated){
                    titleUpdated = true;
                    intent.putExtra("NEED_UPDATE_TITLE", true);
                }
                intent.putExtra("SUM_ITEM", playlists.size());
                context.sendBroadcast(intent);
                notifyDataSetChanged();
            }
            return fragment != null;
        }
    }

    /**
     * Replaces the list by reference. In fragment mode it also resizes selections and zeroes the
     * count, which drops any earlier selection; editMode and titleUpdated are left as they were.
     */
    public void setPlaylists(ArrayList<Playlist> newPlaylists) {
        playlists = newPlaylists;
        if(fragment != null){
            selections = new int[playlists.size()];
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Leaves edit mode and clears all selection state, including titleUpdated, so the next long
     * press sends NEED_UPDATE_TITLE again.
     */
    public void resetSelection(){
        editMode = false;
        titleUpdated = false;
        selections = new int[playlists.size()];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Collects the songs of every selected playlist and shares them if there are any;
     * ACTION_STOP_EDITMODE is broadcast even when nothing was shared.
     */
    public void shareSelectedSongs() {
        collectSelectedSongs();
        if (songs != null && songs.size() > 0){
            MusicUtils.shareSongs(context, songs);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    /**
     * Enters edit mode with nothing selected and always asks for the title update with a count of
     * zero. titleUpdated is not set, so the next long press asks again.
     */
    public void startEditMode() {
        editMode = true;
        Intent intent = new Intent();
        intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
        intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0);
        intent.putExtra("NEED_UPDATE_TITLE", true);
        intent.putExtra("SUM_ITEM", playlists.size());
        context.sendBroadcast(intent);
        notifyDataSetChanged();
    }

    /**
     * Sets every flag at once, so selectedCount equals the array length (4 playlists give 4), or 0
     * when clearing.
     */
    public void setAllSelected(boolean allSelected){
        if(allSelected){
            for (int i = 0; i < selections.length; i++) {
                selections[i] = 1;
            }
            selectedCount = selections.length;
        } else {
            for (int i = 0; i < selections.length; i++) {
                selections[i] = 0;

            }
            selectedCount = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Deletes each selected playlist by id; playlists, selections and selectedCount are not
     * changed here, and the adapter is not notified.
     */
    public void deleteSelectedPlaylists() {
        for (int i = 0; i < selections.length; i++) {
            if(selections[i] == 1){
                MusicUtils.deletePlaylist(context, String.valueOf(playlists.get(i).id));
            }
        }
    }

    /**
     * Renames only the first selected playlist: with selections {0,1,1} the loop stops at 1. With
     * none selected, i ends equal to the length and no dialog opens. The dialog is built on
     * fragment, so this needs fragment mode.
     */
    public void renameSelectedPlaylist(){
        int i = 0;
        for (i = 0; i < selections.length; i++) {
            if(selections[i] == 1){
                break;
            }
        }
        if (i >= selections.length) {
            return;
        }
        RenamePlaylistDialog renamePlaylistDialog = new RenamePlaylistDialog(fragment);
        Bundle arguments = new Bundle();
        arguments.putLong("PLAYLIST_ID", playlists.get(i).id);
        renamePlaylistDialog.setArguments(arguments);
        renamePlaylistDialog.show(fragment.getChildFragmentManager(), "RENAME_PLAYLIST");
    }


    /**
     * Plays the collected songs from index 0 and, like sharing, always ends edit mode through the
     * broadcast.
     */
    public void playSelectedSongs() {
        collectSelectedSongs();
        if (songs != null && songs.size() > 0){
            app.getPlaybackController().playSongAt(songs, 0);
        }
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
    }

    /**
     * Edit mode is ended before the check, so the broadcast goes out even when nothing was
     * selected; the add screen opens only for a non-empty list.
     */
    public void openAddOptions() {
        ArrayList<Song> playlist = collectSelectedSongs();
        Intent intent = new Intent();
        intent.setAction("ACTION_STOP_EDITMODE");
        context.sendBroadcast(intent);
        if(playlist!=null && playlist.size() > 0){
            Intent addOptions = new Intent(context, AddOptionActivity.class);
            // NEW_TASK lets startActivity run from a Context that is not an Activity.
            addOptions.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // AddOptionData receives the list collectSelectedSongs returned, which is this
            // adapter's songs field.
            addOptions.putExtra("BOTTOM_ADD_DATA", new AddOptionData(playlist));
            context.startActivity(addOptions);

        }
    }

    /**
     * Appends the songs of the selected playlists, in list order, into the songs field and returns
     * that same list, so each call overwrites the previous result.
     */
    ArrayList<Song> collectSelectedSongs() {
        songs.clear();
        for (int i = 0; i < selections.length; i++) {
            if(selections[i] == 1){
                songs.addAll(MediaStoreQueries.querySongs("PLAYLISTS", String.valueOf(playlists.get(i).id)));
            }
        }
        return songs;
    }
}
