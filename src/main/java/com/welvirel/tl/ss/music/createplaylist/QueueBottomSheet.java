/*
 * Shows the play queue in a bottom sheet over an optional background bitmap. setupDialog builds
 * everything: it takes the queue from the running MusicService, or from the database when none
 * runs, binds it to a QueueDrawerAdapter, attaches an ItemTouchHelper and the fast scroller, and
 * scrolls to the current song. The adapter starts row drags by calling onStartDrag on this sheet,
 * which forwards them to the touch helper. The overflow menu either clears the queue everywhere or
 * opens CreatePlaylistDialog to save it, and onDestroy broadcasts UPDATE_NOW_PLAYING_UI.
 */
package com.welvirel.tl.ss.music.createplaylist;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welvirel.tl.ss.main.songs.QueueDrawerAdapter;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.Views.FastScroller;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.nowPlaying.NowPlayingActivity;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.ui.touch.DragStartListener;
import com.welvirel.tl.ss.music.ui.touch.ItemTouchCallback;

import java.util.ArrayList;

public class QueueBottomSheet extends BottomSheetDialogFragment implements DragStartListener {
    /**
     * The same list reference goes to the adapter and to the save action, so the saved ids follow
     * the order shown in the sheet.
     */
    ArrayList<Song> songs;
    private View contentView;
    private QueueDrawerAdapter adapter;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private ItemTouchHelper touchHelper;
    private Context context;
    private Bitmap background;
    private ImageButton backButton;
    private Common app;
    private ImageButton overflowButton;
    ImageView backgroundView;

    /**
     * No-argument constructor used when the framework re-creates the fragment; background then
     * stays null, so setBackground leaves the layout's own image.
     */
    public QueueBottomSheet() {

    }

    @SuppressLint("ValidFragment")
    public QueueBottomSheet(Bitmap background) {
        this.background =background;
    }

    private boolean handleMenuItem(MenuItem item) {
        try {
            // Clearing empties the live list, resets the index and stops the service, or empties
            // the stored queue when no service runs. It then zeroes the stored position and seek
            // values so no later start resumes the old queue. Finally it finishes getActivity().
            if (item.getItemId()==R.id.menu_clear){
                if (app.isServiceRunning()) {
                    app.getService().getQueue().clear();
                    app.getService().setCurrentSongIndex(0);
                    app.getService().stopSelf();
                } else app.getDatabaseHelper().saveQueue(new ArrayList<>());
                Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0);
                getActivity().finish();
            }else if(item.getItemId()==R.id.menu_save){
                CreatePlaylistDialog createPlaylistDialog = new CreatePlaylistDialog();
                Bundle args = new Bundle();
                // The ids of the songs in the queue travel to the new dialog in its arguments
                // under PLAYLIST_IDS.
                args.putLongArray("PLAYLIST_IDS", MusicUtils.getSongIds(songs));
                createPlaylistDialog.setArguments(args);
                createPlaylistDialog.show(getActivity().getSupportFragmentManager(), "FRAGMENT_TAG");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both menu actions end here and report the click as not handled by returning false.
        return false;
    }

    private void onBackClick(View view) {
        dismiss();
    }

    private void showOverflowMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.inflate(R.menu.menu_playlist);
        popupMenu.setOnMenuItemClickListener(this::handleMenuItem);
        popupMenu.show();
    }

    public QueueDrawerAdapter getAdapter() {
        return adapter;
    }

    /**
     * backgroundView must already be looked up, so this only works once setupDialog has run; a
     * null bitmap leaves the view unchanged.
     */
    public void setBackground(Bitmap background) {
        if (background!=null){
            backgroundView.setImageBitmap(background);
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper exists only after setupDialog, which is also where the adapter receiving
        // this listener is created.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the rows may have been moved: the Now Playing pages follow the queue again
        Common.getContext().sendBroadcast(new Intent(MusicService.UPDATE_NOW_PLAYING_UI).setPackage(Common.getContext().getPackageName()));
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // The sheet's layout is inflated without a parent; dialog.setContentView attaches it at
        // the end of this method.
        contentView= getActivity().getLayoutInflater().inflate(R.layout.layout_bottomsheet_queue,null,false);
        context=getActivity().getApplicationContext();
        backgroundView = contentView.findViewById(R.id.bg_main);
        setBackground(background);
        setHasOptionsMenu(true);

        app = (Common) getActivity().getApplicationContext();

        // the running service holds the live queue, otherwise the stored one is shown
        songs=app.isServiceRunning()?app.getService().getQueue():app.getDatabaseHelper().getQueue();
        recyclerView=contentView.findViewById(R.id.recyclerView);
        fastScroller=contentView.findViewById(R.id.fast_scroller);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        backButton = contentView.findViewById(R.id.image_back_button);
        overflowButton = contentView.findViewById(R.id.image_button_overflow);
        backButton.setOnClickListener(this::onBackClick);
        overflowButton.setOnClickListener(this::showOverflowMenu);

        if (getActivity().getClass().getSimpleName().equalsIgnoreCase(NowPlayingActivity.class.getSimpleName())) {
            adapter=new QueueDrawerAdapter(dialog,getActivity(),songs,this);
        }else {
            adapter=new QueueDrawerAdapter(dialog,getActivity(),songs,this);
        }
        recyclerView.setAdapter(adapter);
        ItemTouchCallback itemTouchCallback = new ItemTouchCallback(adapter);

        touchHelper = new ItemTouchHelper(itemTouchCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        fastScroller.setRecyclerView(recyclerView);

        // The scroll target comes from the same source as the list: the service's current index,
        // or the stored CURRENT_SONG_POSITION (0 when unset), which the clear action also resets
        // to 0.
        if (app.isServiceRunning()) {
            recyclerView.getLayoutManager().scrollToPosition(app.getService().getCurrentSongIndex());
        } else {
            int position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
            recyclerView.getLayoutManager().scrollToPosition(position);
        }

        // The content is set only after every view, listener and adapter has been wired.
        dialog.setContentView(contentView);
    }
}
