package com.welvirel.tl.ss.music.createplaylist;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.j0;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f_2;

import com.google.android.material.bottomsheet.b_2;
import com.welvirel.tl.ss.main.songs.QueueDrawerAdapter;
import com.welvirel.tl.ss.main.now.NowActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.Views.FastScroller;
import com.welvirel.tl.ss.music.models.Song;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.ui.touch.DragStartListener;
import com.welvirel.tl.ss.music.ui.touch.ItemTouchCallback;

import java.util.ArrayList;

/**
 * Bottom sheet showing the play queue. Rows can be reordered by dragging, and the menu can clear
 * the queue or save it as a playlist.
 */
public class QueueBottomSheet extends b_2 implements DragStartListener {
    ArrayList<Song> songs;
    private View contentView;
    private QueueDrawerAdapter adapter;
    private RecyclerView recyclerView;
    private FastScroller fastScroller;
    private f_2 touchHelper;
    private Context context;
    private Bitmap background;
    private ImageButton backButton;
    private Common app;
    private ImageButton overflowButton;
    ImageView backgroundView;

    public QueueBottomSheet() {

    }

    /**
     * The bitmap shown behind the list. The no-argument constructor leaves it null, and then
     * setBackground changes nothing.
     */
    @SuppressLint("ValidFragment")
    public QueueBottomSheet(Bitmap bg) {
        this.background =bg;
    }

    /**
     * Always returns false, whether an item was handled or an exception was thrown. Exceptions are
     * only printed.
     */
    private boolean handleMenuItem(MenuItem item) {
        try {
            // Clearing empties the live list, resets the index and stops the service. It then
            // zeroes the stored position and seek values so no later start resumes the old queue.
            // Finally it finishes h().
            if (item.getItemId()==R.id.menu_clear){
                app.getService().getSongList().clear();
                app.getService().setCurrentSongIndex(0);
                app.getService().stopSelf();
                Preferences.getInstance().putInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_CURRENT_SEEK_DURATION, 0);
                Preferences.getInstance().putInt(Preferences.PrefKey.SONG_TOTAL_SEEK_DURATION, 0);
                h().finish();
            }else if(item.getItemId()==R.id.menu_save){
                CreatePlaylistDialog createPlaylistDialog = new CreatePlaylistDialog();
                Bundle args = new Bundle();
                args.putLongArray("PLAYLIST_IDS", MusicUtils.getSongIds(app.getService().getSongList()));
                createPlaylistDialog.d1(args);
                createPlaylistDialog.B1(h().M(), "FRAGMENT_TAG");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void onBackClick(View view) {
        u1();
    }

    private void showOverflowMenu(View view) {
        j0 popupMenu = new j0(h(), view);
        popupMenu.c(R.menu.menu_playlist);
        popupMenu.d(this::handleMenuItem);
        popupMenu.e();
    }

    public QueueDrawerAdapter getAdapter() {
        return adapter;
    }

    /**
     * A null bitmap leaves the view untouched. backgroundView must already be found when this is
     * called.
     */
    public void setBackground(Bitmap background) {
        if (background!=null){
            backgroundView.setImageBitmap(background);
        }
    }

    /**
     * Called from a row's drag handle so the touch helper starts dragging that row.
     */
    @Override
    public void onStartDrag(RecyclerView.d0 viewHolder) {
        touchHelper.H(viewHolder);
    }

    @Override
    public void g0() {
        super.g0();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void z1(Dialog dialog, int style) {
        // Builds the whole content view here and attaches it to the dialog as the last step.
        super.z1(dialog, style);

        contentView= h().getLayoutInflater().inflate(R.layout.layout_bottomsheet_queue,null,false);
        context=h().getApplicationContext();
        backgroundView = contentView.findViewById(R.id.bg_main);
        // Must follow the findViewById above, because setBackground writes to backgroundView.
        setBackground(background);
        e1(true);

        app = (Common) h().getApplicationContext();

        // the running service holds the live queue, otherwise the stored one is shown
        songs=app.isServiceRunning()?app.getService().getSongList():app.getDatabaseHelper().getQueue();
        recyclerView=contentView.findViewById(R.id.recyclerView);
        fastScroller=contentView.findViewById(R.id.fast_scroller);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        backButton = contentView.findViewById(R.id.image_back_button);
        overflowButton = contentView.findViewById(R.id.image_button_overflow);
        backButton.setOnClickListener(this::onBackClick);
        overflowButton.setOnClickListener(this::showOverflowMenu);

        if (h().getClass().getSimpleName().equalsIgnoreCase(NowActivity.class.getSimpleName())) {
            adapter=new QueueDrawerAdapter(dialog,h(),songs,this);
        }else {
            adapter=new QueueDrawerAdapter(dialog,h(),songs,this);
        }
        recyclerView.setAdapter(adapter);
        ItemTouchCallback itemTouchCallback = new ItemTouchCallback(adapter);

        // The touch helper moves rows through ItemTouchCallback, which wraps the same adapter.
        touchHelper = new f_2(itemTouchCallback);
        touchHelper.m(recyclerView);

        fastScroller.setRecyclerView(recyclerView);

        // Scrolls to the current song. A running service supplies its live index. Otherwise the
        // stored CURRENT_SONG_POSITION is used, defaulting to 0.
        if (app.isServiceRunning()) {
            recyclerView.getLayoutManager().C1(app.getService().getCurrentSongIndex());
        } else {
            int position = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
            recyclerView.getLayoutManager().C1(position);
        }

        dialog.setContentView(contentView);
    }
}
