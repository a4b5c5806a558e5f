/*
 * Shows the device's albums in a grid, loaded from the MediaStore album table on a background task
 * and handed to the adapter one album at a time as they arrive. The sort column is kept in
 * Preferences. The sort popup writes it, reloads the list and recolours its own entries to mark
 * the current choice. While the fragment is started, a broadcast receiver turns edit-bar actions
 * such as select all, play, share, delete and add into adapter calls. A delete keeps its song list
 * so the storage-grant result can retry it, and a finished delete reports back through
 * onDeleteComplete, which loads the albums again.
 */
package com.welvirel.music.album;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.Views.FastScroller;
import com.welvirel.tl.ss.music.callbacks.DeleteCallback;
import com.welvirel.tl.ss.music.callbacks.FragmentHost;
import com.welvirel.tl.ss.music.model.Album;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.DebugLog;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class AlbumFragment extends Fragment implements DeleteCallback {
    /**
     * When not null, this list goes straight to the adapter instead of a MediaStore query, both
     * when the view is created and on every reload.
     */
    ArrayList<Album> cachedAlbums;
    BroadcastReceiver editModeReceiver;
    private View rootView;
    private RecyclerView recyclerView;
    private ImageView gotoTopButton;
    private FastScroller fastScroller;
    private AlbumAdapter adapter;
    private FragmentHost host;
    private Context context;
    /**
     * Albums already handed to the adapter: the load task's constructor empties it, and each of
     * that task's progress updates adds one album.
     */
    private ArrayList<Album> albums;
    private Common app;
    private CompositeDisposable disposables;
    /**
     * Recreated each time showSortMenu runs, so the click listener recolours whichever popup is
     * currently open.
     */
    private PopupMenu sortMenu;
    private int position;
    // The edit bar's delete, kept for its retry once the storage grant (request 29) comes back.
    private ArrayList<Song> pendingDelete;
    // The newest load; rows that an older one still publishes are dropped.
    private AlbumLoadTask loadTask;
    /**
     * Each option stores a column name that loadAlbums later puts into the query's ORDER BY, then
     * reloads the list and moves the highlight to the chosen entry.
     */
    private PopupMenu.OnMenuItemClickListener sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.name:
                        Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "album");
                        reloadAlbums();
                        highlightSortOption(sortMenu);
                        break;
                    case R.id.artist:
                        Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "artist");
                        reloadAlbums();
                        highlightSortOption(sortMenu);
                        break;
                    case R.id.release:
                        Preferences.getInstance().putString(Preferences.PrefKey.ALBUM_SORT_ORDER, "minyear");
                        reloadAlbums();
                        highlightSortOption(sortMenu);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Uses the cached list if there is one; otherwise starts a new load on AsyncTask's default
     * serial executor, unlike the first load in onCreateView, which uses the thread pool.
     */
    private void reloadAlbums() {
        if (cachedAlbums != null) {
            adapter.setAlbums(cachedAlbums);
        } else {
            new AlbumLoadTask().execute();
        }
    }

    /**
     * Every title is painted black first, so only one entry ends up orange; a stored "minyear",
     * for example, leaves the release entry orange and the name and artist entries black. A value
     * outside the three known ones returns early with all of them black.
     */
    private void highlightSortOption(PopupMenu menu) {
        String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_ORDER, "album");
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem menuItem = menu.getMenu().getItem(i);
            SpannableString spannableString = new SpannableString(menuItem.getTitle());
            spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableString.length(), 0);
            menuItem.setTitle(spannableString);
        }
        MenuItem menuItem = null;
        SpannableString spannableString;
        if (sortOrder.equalsIgnoreCase("minyear")) {
            menuItem = menu.getMenu().findItem(R.id.release);
            spannableString = new SpannableString(menuItem.getTitle());
            spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spannableString.length(), 0);
        } else if (sortOrder.equalsIgnoreCase("album")) {
            menuItem = menu.getMenu().findItem(R.id.name);
            spannableString = new SpannableString(menuItem.getTitle());
            spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spannableString.length(), 0);
        } else if (sortOrder.equalsIgnoreCase("artist")) {
            menuItem = menu.getMenu().findItem(R.id.artist);
            spannableString = new SpannableString(menuItem.getTitle());
            spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, spannableString.length(), 0);
        } else {
            return;
        }
        menuItem.setTitle(spannableString);
    }

    /**
     * Called with an album's songs and its position: an empty list removes the album at pos,
     * refreshes the grid and shows a toast, and returning true tells the caller the album is gone.
     */
    public boolean removeIfEmpty(ArrayList<Song> songs, int pos) {
        if (songs.size() == 0) {
            albums.remove(pos);
            adapter.setAlbums(albums);
            Toast.makeText(context, R.string.no_songs_in_this_album, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public void enterEditMode() {
        adapter.enterEditMode();
    }

    /**
     * The highlight is applied before show, so the popup opens with the current sort choice
     * already marked.
     */
    public void showSortMenu(View anchor) {
        sortMenu = new PopupMenu(getContext(), anchor);
        sortMenu.getMenuInflater().inflate(R.menu.sort_album, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(sortMenuListener);
        highlightSortOption(sortMenu);
        sortMenu.show();
    }

    /**
     * Request 29 retries the delete that asked for the storage grant, with the songs it kept.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request 29: access to the storage location was granted, so the chosen songs can be deleted
        if (requestCode == 29 && resultCode == Activity.RESULT_OK) {
            // Taking the grant as persistable keeps read and write access to the chosen location
            // across app and device restarts.
            app.getContentResolver().takePersistableUriPermission(resultData.getData(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                MusicUtils.deleteSongs(this, pendingDelete, this);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host is only set for SSmusicActivity; with any other context it stays null.
        if (context instanceof SSmusicActivity) {
            host = (FragmentHost) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);
        // Kept so removeIfEmpty and the edit-mode receiver can show toasts and send broadcasts
        // without looking the context up again.
        context = getContext();
        setHasOptionsMenu(true);
        disposables = new CompositeDisposable();
        albums = new ArrayList<>();
        adapter = new AlbumAdapter(this);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        gotoTopButton = rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
            }
        });
        // An item whose view type is 0 fills a whole row, and every other item takes one cell;
        // with 3 columns, a type-0 item uses all 3 spans while albums sit three to a row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), Common.getGridColumnCount());
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                DebugLog.log("" + adapter.getItemViewType(position));
                if (adapter.getItemViewType(position) == 0) {
                    return Common.getGridColumnCount();
                } else {
                    return 1;
                }
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        app = (Common) context.getApplicationContext();
        // The go-to-top button is fully shown while dragging or settling. Once scrolling stops it
        // fades to transparent after a 1500 ms delay, and a new drag cancels that fade.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        gotoTopButton.animate().cancel();
                        gotoTopButton.setAlpha(1.0f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        gotoTopButton.animate().alpha(0.0f).setStartDelay(1500);
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1.0f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // The first load runs on the thread pool, so it can run alongside other AsyncTasks instead
        // of waiting behind them.
        if (cachedAlbums != null) {
            adapter.setAlbums(cachedAlbums);
        } else {
            new AlbumLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears and then disposes the container that onCreateView created; the next onCreateView
        // builds a fresh one.
        disposables.clear();
        disposables.dispose();
    }

    @Override
    public void onDeleteComplete() {
        // This runs for every deletion that names this fragment as its callback, including
        // edit-mode deletions, so the albums are loaded again.
        reloadAlbums();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is registered here and unregistered in onStop. The two calls must stay
        // paired, because unregistering a receiver that is not registered throws.
        editModeReceiver = new EditModeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_DELETE");
        filter.addAction("EDIT_MODE_ADD");
        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        // From API 33, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(editModeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(editModeReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(editModeReceiver);
    }

    /**
     * Each progress update carries the whole list built so far, not only the new album, and the
     * main thread picks the next album out of it by index.
     */
    @SuppressLint("StaticFieldLeak")
    class AlbumLoadTask extends AsyncTask<Void, ArrayList<Album>, Void> {

        /**
         * Emptying the shown list before the task runs means this task's first update lands at
         * index 0.
         */
        AlbumLoadTask() {
            albums.clear();
            loadTask = this;
        }

        /**
         * Inside this method albums is the local list, not the fragment's field; it is published
         * after each album that is kept and returned at the end.
         */
        private ArrayList<Album> loadAlbums() {
            // Sort column plus direction: with nothing stored this is ALBUM_KEY followed by "
            // ASC", and a stored "artist" with no stored direction gives "artist ASC".
            String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_ORDER, MediaStore.Audio.Albums.ALBUM_KEY)
                    + Preferences.getInstance().getString(Preferences.PrefKey.ALBUM_SORT_TYPE, " ASC");
            String[] projection = new String[]{
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums.ARTIST,
                    MediaStore.Audio.Albums.ALBUM_ART
            };

            Cursor cursor = Common.getInstance().getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection,
                    null, null, sortOrder);
            ArrayList<Album> albums = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {

                do {
                    // Column indexes follow the projection order: id, album title, artist, album
                    // art.
                    Album album = new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
                    // An album is skipped and never published when
                    // MediaStoreQueries.allSongsHidden returns true for its id.
                    if (!MediaStoreQueries.allSongsHidden("ALBUMS", "" + album.id)) {
                        // This lock pairs with the one in onProgressUpdate, so the main thread
                        // never reads the list while this thread is adding to it.
                        synchronized (albums) {
                            albums.add(album);
                        }
                        publishProgress(albums);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return albums;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");
                loadAlbums();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        // Appends the next album from the list being filled in the background
        @Override
        protected final void onProgressUpdate(ArrayList<Album>... loadedAlbums) {
            super.onProgressUpdate(loadedAlbums);
            if (loadTask != this) return;
            try {
                synchronized (loadedAlbums[0]) {
                    // Copies the element at the shown list's current size: with 2 albums shown it
                    // takes index 2. Each kept album causes exactly one publish, so updates and
                    // additions match one to one, even if the background list has grown further by
                    // the time this runs.
                    albums.add(loadedAlbums[0].get(albums.size()));
                }
                adapter.setAlbums(albums);
            } catch (Exception e) {
                // A failed append is only logged, and the shown list stays as it was.
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }

    /**
     * Each action is matched case-insensitively and turned into one adapter call. Any exception,
     * including one from a null action, is caught and printed.
     */
    class EditModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null)
                        adapter.exitEditMode();
                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    // Select all applies only while the adapter is in edit mode, and a missing
                    // extra passes false.
                    boolean ifChecked = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                    if (adapter.inEditMode) adapter.selectAll(ifChecked);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.playSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    adapter.shareSelectedSongs();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                    try {
                        // The selection is stored before the delete so onActivityResult can retry
                        // this same delete after the storage grant.
                        pendingDelete = adapter.getSelectedSongs();
                        MusicUtils.deleteSongs(AlbumFragment.this, pendingDelete, AlbumFragment.this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    // Sent after the delete attempt whether or not it threw; ACTION_STOP_EDITMODE
                    // is the action this receiver handles by calling exitEditMode.
                    Intent stopEditMode = new Intent();
                    stopEditMode.setAction("ACTION_STOP_EDITMODE");
                    AlbumFragment.this.context.sendBroadcast(stopEditMode);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    adapter.sendSelectionToOptions();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
