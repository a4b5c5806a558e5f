/*
 * Shows the music genres stored in the app database's GenresTable as a grid and lets the user sort
 * them and act on selected genres. LoadGenresTask runs the query off the main thread and streams
 * rows into the shared genres list one at a time, and GenreAdapter renders that list. The sort
 * popup writes the chosen column to Preferences and then starts a fresh load. Edit-mode actions
 * arrive as broadcasts on a receiver that exists only between onStart and onStop and are forwarded
 * to the adapter. Deletes go through MusicUtils.deleteSongs with this fragment as the
 * DeleteCallback, and onDeleteComplete prunes genres left empty.
 */
package com.welvirel.tl.ss.music.genre;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.Views.FastScroller;
import com.welvirel.tl.ss.music.callbacks.DeleteCallback;
import com.welvirel.tl.ss.music.callbacks.FragmentHost;
import com.welvirel.tl.ss.music.model.Album;
import com.welvirel.tl.ss.music.model.Genre;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.DebugLog;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.Preferences;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class GenreFragment extends Fragment implements DeleteCallback {

    private View rootView;

    private FragmentHost listener;
    private Context context;
    /**
     * The list the adapter displays, touched only on the main thread. Each new LoadGenresTask
     * clears it and its progress updates refill it row by row, and setGenres always receives this
     * same instance.
     */
    private ArrayList<Genre> genres;
    private Common app;
    /**
     * Created in onCreateView and disposed in onDestroy, so it must not be used before the view
     * exists.
     */
    private CompositeDisposable disposables;
    private GenreAdapter adapter;
    private FastScroller fastScroller;
    private RecyclerView recyclerView;
    private int selectedPosition;
    // The edit bar's delete, kept for its retry once the storage grant (request 29) comes back.
    private ArrayList<Song> pendingDelete;
    // The newest load; rows that an older one still publishes are dropped.
    private LoadGenresTask loadTask;
    private ImageView gotoTopButton;

    /**
     * A new instance is created in every onStart, and onStop unregisters whichever instance is
     * current.
     */
    BroadcastReceiver editModeReceiver;
    private PopupMenu sortMenu;

    /**
     * Constructing the task clears genres and makes it the current loadTask on the calling thread
     * before the query starts. The thread pool executor lets it run without queuing behind other
     * AsyncTasks on the default serial executor.
     */
    private void loadGenres() {
        new LoadGenresTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private PopupMenu.OnMenuItemClickListener sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            try {
                switch (item.getItemId()) {
                    case R.id.name:
                        // The stored string is both the ORDER BY column for the query and the key
                        // that highlightSortOption compares against.
                        Preferences.getInstance().putString(Preferences.PrefKey.GENRE_SORT_ORDER, "genreName");
                        loadGenres();
                        highlightSortOption(sortMenu);
                        break;
                    case R.id.num_album:
                        Preferences.getInstance().putString(Preferences.PrefKey.GENRE_SORT_ORDER, "NO_OF_SONG_IN_GENRE");
                        loadGenres();
                        highlightSortOption(sortMenu);
                        break;

                    default:
                        return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    private void highlightSortOption(PopupMenu menu) {
        String mCurrentSortOption = Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_ORDER, "genreName");
        // Every item is reset to black first, so after a change only the current choice keeps the
        // orange highlight.
        for (int i = 0; i < menu.getMenu().size(); i += 1) {
            MenuItem item = menu.getMenu().getItem(i);
            SpannableString menuText = new SpannableString(item.getTitle());
            menuText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, menuText.length(), 0);
            item.setTitle(menuText);
        }
        MenuItem optionToHighlight;
        SpannableString menuText;
        // Matched case-insensitively; a stored value other than these two leaves every item black.
        if (mCurrentSortOption.equalsIgnoreCase("genreName")) {
            optionToHighlight = menu.getMenu().findItem(R.id.name);
            menuText = new SpannableString(optionToHighlight.getTitle());
            menuText.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, menuText.length(), 0);
            optionToHighlight.setTitle(menuText);
        } else if (mCurrentSortOption.equalsIgnoreCase("NO_OF_SONG_IN_GENRE")) {
            optionToHighlight = menu.getMenu().findItem(R.id.num_album);
            menuText = new SpannableString(optionToHighlight.getTitle());
            menuText.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, menuText.length(), 0);
            optionToHighlight.setTitle(menuText);
        }
    }

    /**
     * pos must be a valid index into genres or remove throws. A true result tells the caller the
     * genre was dropped and the list refreshed.
     */
    public boolean removeIfEmpty(ArrayList<Album> albums, int pos) {
        if (albums.size() == 0) {
            genres.remove(pos);
            adapter.setGenres(genres);
            Toast.makeText(context, R.string.no_songs_in_this_album, Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }

    public void enterEditMode() {
        adapter.enterEditMode();
    }

    public void showSortMenu(View anchor) {
        sortMenu = new PopupMenu(getContext(), anchor);
        sortMenu.getMenuInflater().inflate(R.menu.sort_genre, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(sortMenuListener);
        highlightSortOption(sortMenu);
        sortMenu.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // request code 29: storage access granted, retry deleting the selected genres' songs
        if (requestCode == 29 && resultCode == Activity.RESULT_OK) {
            // resultData must carry the granted URI. Taking a persistable permission keeps the
            // grant after restarts, and the retry reuses the list the edit bar saved in
            // pendingDelete.
            app.getContentResolver().takePersistableUriPermission(resultData.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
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
        // listener is assigned only when the host is SSmusicActivity. For any other host it stays
        // null.
        if (context instanceof SSmusicActivity) {
            listener = (FragmentHost) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);
        context = getContext();
        setHasOptionsMenu(true);
        // The Common application object supplies both the content resolver and the database helper
        // used by the load task.
        app = ((Common) context.getApplicationContext());
        genres = new ArrayList<>();
        fastScroller = rootView.findViewById(R.id.fast_scroller);

        gotoTopButton = rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        recyclerView = rootView.findViewById(R.id.recyclerView);

        GridLayoutManager lm = new GridLayoutManager(getContext(), Common.getGridColumnCount());
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup reads adapter lazily, once per position during layout. adapter is
                // assigned a few lines below, before the recycler view can lay anything out.
                DebugLog.log("" + adapter.getItemViewType(position));
                // View type 0 spans the whole row. Every other type takes one column.
                return adapter.getItemViewType(position) == 0 ? Common.getGridColumnCount() : 1;
            }
        });

        recyclerView.setLayoutManager(lm);

        disposables = new CompositeDisposable();
        adapter = new GenreAdapter(this);
        fastScroller.setRecyclerView(recyclerView);

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // Cancelling the animator cancels a pending fade from an earlier idle
                        // state, so the button stays visible while dragging.
                        gotoTopButton.animate().cancel();
                        // falls through
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // The fade begins 1.5 s after scrolling stops. Visibility stays VISIBLE,
                        // and the next drag or settle restores alpha to 1.
                        gotoTopButton.animate().alpha(0f).setStartDelay(1500);
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Runs after the adapter is attached, so the first progress updates have a view to fill.
        loadGenres();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDeleteComplete() {
        // The genres left without songs are the ones whose songs were just deleted.
        for (int i = genres.size() - 1; i >= 0; i--) {
            // Runs one song query per genre on the calling thread.
            if (MediaStoreQueries.querySongs("GENRES", genres.get(i).id + "").isEmpty()) genres.remove(i);
        }
        adapter.setGenres(genres);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        editModeReceiver = new EditModeReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_DELETE");
        filter.addAction("EDIT_MODE_ADD");
        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        // From Android 13, registerReceiver needs an explicit export flag. RECEIVER_NOT_EXPORTED
        // accepts broadcasts only from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(editModeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(editModeReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must pair with the registration in onStart. Unregistering a receiver that is not registered
        // throws.
        getContext().unregisterReceiver(editModeReceiver);
    }

    @SuppressLint("StaticFieldLeak")
    class LoadGenresTask extends AsyncTask<Void, ArrayList<Genre>, Void> {

        /**
         * Runs on the thread that creates the task, the main thread here. Setting loadTask to this
         * makes any older task still running discard its updates.
         */
        LoadGenresTask() {
            genres.clear();
            loadTask = this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Log.d("taskissue","event doInBackground");
                // Any exception is swallowed, and rows already published before the failure stay
                // on screen.
                queryGenres();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public ArrayList<Genre> queryGenres() {
            // This local list shadows the field. The background thread appends to it, and the main
            // thread only reads it under the same lock.
            final ArrayList<Genre> genres = new ArrayList<>();
            String defaultSortType;
            // Descending is the default direction for every order except name. A stored
            // GENRE_SORT_TYPE overrides it; the leading space separates it from the column name.
            if (Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_ORDER, "genreName").equalsIgnoreCase("genreName")) {
                defaultSortType = " ASC";
            } else {
                defaultSortType = " DESC";
            }

            // With order NO_OF_SONG_IN_GENRE and no stored type, this produces "SELECT * FROM
            // GenresTable ORDER BY NO_OF_SONG_IN_GENRE DESC".
            String genreQuery = "SELECT * FROM GenresTable ORDER BY " + Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_ORDER, "genreName") + Preferences.getInstance().getString(Preferences.PrefKey.GENRE_SORT_TYPE, defaultSortType);
            Cursor cursor = app.getDatabaseHelper().getDatabase().rawQuery(genreQuery, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // The lock is shared with onProgressUpdate, which reads from this list on
                        // the main thread while rows are still being added.
                        synchronized (genres) {
                            genres.add(new Genre(
                                    cursor.getLong(cursor.getColumnIndex("genreId")),
                                    cursor.getString(cursor.getColumnIndex("genreName")),
                                    cursor.getString(cursor.getColumnIndex("genreAlbumArt")),
                                    cursor.getInt(cursor.getColumnIndex("noOfAlbumsInGenre")),
                                    cursor.getInt(cursor.getColumnIndex("NO_OF_SONG_IN_GENRE"))));
                        }
                        // Publishes once per row, always passing the whole growing list rather
                        // than the new row alone.
                        publishProgress(genres);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return genres;
        }

        @Override
        protected final void onProgressUpdate(ArrayList<Genre>... progress) {
            super.onProgressUpdate(progress);
            // Updates from a task that a newer load has replaced are ignored. The new task has
            // already cleared genres, so mixing them would misalign the indexes.
            if (loadTask != this) return;
            try {
                synchronized (progress[0]) {
                    // Copies the row at the index equal to the displayed count. For example, with
                    // 2 genres shown and 3 rows queried, index 2 is copied. One update per
                    // published row keeps the two lists in step, so every row is copied once.
                    genres.add(progress[0].get(genres.size()));
                }
                adapter.setGenres(genres);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }

    class EditModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null) {
                        adapter.clearSelection();
                    }
                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    boolean checkAll = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                    adapter.selectAll(checkAll);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.playSelected();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    adapter.shareSelectedSongs();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                    try {
                        // The selection is kept in pendingDelete so the storage-grant retry in
                        // onActivityResult can delete the same songs.
                        pendingDelete = adapter.collectSelectedTracks();
                        MusicUtils.deleteSongs(GenreFragment.this, pendingDelete, GenreFragment.this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    // This receiver is itself registered for ACTION_STOP_EDITMODE, so the
                    // broadcast also clears this adapter's selection. It is sent whether or not
                    // the delete threw.
                    Intent stopEditMode = new Intent();
                    stopEditMode.setAction("ACTION_STOP_EDITMODE");
                    GenreFragment.this.context.sendBroadcast(stopEditMode);

                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    adapter.openAddOptions();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
