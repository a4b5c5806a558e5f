/*
 * Shows the artists stored in the app's ArtistTable in a RecyclerView and drives the shared edit
 * bar for them. An ArtistLoadTask queries the table in the background and skips artists whose
 * songs are all hidden. It feeds the remaining rows one by one into the artists list that
 * SongPageAdapter displays. Creating a task clears that list and makes the new task the one whose
 * rows are shown. The sort menu stores a column name as the sort preference and reloads, and
 * between onStart and onStop a receiver routes edit-bar broadcasts to the adapter.
 */
package com.welvirel.tl.ss.music.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.Views.FastScroller;
import com.welvirel.tl.ss.music.callbacks.DeleteCallback;
import com.welvirel.tl.ss.music.callbacks.FragmentHost;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class ArtistFragment extends Fragment implements DeleteCallback {
    /**
     * Filled on the main thread by onProgressUpdate; its size is the index of the next row to copy
     * from the background list.
     */
    private ArrayList<Artist> artists;

    private SongPageAdapter adapter;

    private CompositeDisposable disposables;

    private Common app;
    private ImageView gotoTopButton;

    private RecyclerView recyclerView;
    private View rootView;
    private Context context;
    /**
     * Kept so the sort listener can recolor the menu it was opened from.
     */
    private PopupMenu sortMenu;
    BroadcastReceiver receiver;
    private int position;
    // The edit bar's delete, kept for its retry once the storage grant (request 29) comes back.
    private ArrayList<Song> pendingDelete;
    private FragmentHost host;
    private FastScroller fastScroller;
    // The newest load; rows that an older one still publishes are dropped.
    private ArtistLoadTask loadTask;


    /**
     * Each choice stores a column of ArtistTable as the sort key, reloads, and recolors the open
     * menu; exceptions are printed and the click still returns false.
     */
    private PopupMenu.OnMenuItemClickListener sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            try {
                switch (item.getItemId()) {
                    case R.id.name:
                        Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName");
                        loadArtists();
                        updateSortHighlight(sortMenu);
                        break;
                    case R.id.num_album:
                        Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_ORDER, "noOfAlbumsByArtist");
                        loadArtists();
                        updateSortHighlight(sortMenu);
                        break;
                    case R.id.num_track:
                        Preferences.getInstance().putString(Preferences.PrefKey.ARTIST_SORT_ORDER, "noOfTracksByArtist");
                        loadArtists();
                        updateSortHighlight(sortMenu);
                        break;

                }
            } catch (Exception ex) {

                ex.printStackTrace();

            }
            return false;
        }
    };

    private void loadArtists() {

        // execute() runs on the serial executor, so a reload queues behind other AsyncTasks. The
        // first load in onCreateView uses the thread pool.
        new ArtistLoadTask().execute();
    }

    private void updateSortHighlight(PopupMenu menu) {

        // Reads the same key queryArtists uses, defaulting to artistName; getContext() is null
        // once detached, so this belongs only in attached calls.
        String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName");
        // Reset every entry to black before highlighting the active sort order
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            SpannableString s = new SpannableString(item.getTitle());
            s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, s.length(), 0);
            item.setTitle(s);
        }
        MenuItem item;
        // Matching is case-insensitive; a stored value naming none of the three entries leaves
        // every entry black.
        if (sortOrder.equalsIgnoreCase("artistName")) {
            item = menu.getMenu().findItem(R.id.name);
            SpannableString str = new SpannableString(item.getTitle());
            str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, str.length(), 0);
            item.setTitle(str);
        } else if (sortOrder.equalsIgnoreCase("noOfAlbumsByArtist")) {
            item = menu.getMenu().findItem(R.id.num_album);
            SpannableString str = new SpannableString(item.getTitle());
            str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, str.length(), 0);
            item.setTitle(str);
        } else if (sortOrder.equalsIgnoreCase("noOfTracksByArtist")) {
            item = menu.getMenu().findItem(R.id.num_track);
            SpannableString str = new SpannableString(item.getTitle());
            str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange)), 0, str.length(), 0);
            item.setTitle(str);
        }

    }

    public void enterEditMode() {
        // adapter exists only after onCreateView, so this must not be called before the view is
        // created.
        adapter.enterEditMode();
    }

    public void showSortMenu(View v) {

        sortMenu = new PopupMenu(getContext(), v);
        sortMenu.getMenuInflater().inflate(R.menu.sort_artist, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(sortMenuListener);
        // Coloring runs before show so the menu opens with the current order marked.
        updateSortHighlight(sortMenu);
        sortMenu.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // Only request code 29 with RESULT_OK is handled. The tree URI grant is persisted for read
        // and write before the songs the edit bar's delete kept are deleted.
        if (requestCode == 29 && resultCode == Activity.RESULT_OK) {
            // The returned tree URI; persisting the grant keeps it across restarts.
            Uri treeUri = resultData.getData();
            app.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            try {
                // The fragment is passed both as the host and as the DeleteCallback whose
                // onDeleteComplete reloads the list. Only IndexOutOfBoundsException is caught
                // here; other exceptions propagate.
                MusicUtils.deleteSongs(ArtistFragment.this, pendingDelete, this);
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }

        }


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host stays null unless the context is an SSmusicActivity.
        if (context instanceof SSmusicActivity) {
            host = (FragmentHost) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the album layout, which must contain the goto_top, recyclerView and fast_scroller
        // views looked up below.
        rootView = inflater.inflate(R.layout.fragment_album_layout, container, false);
        context = getContext();
        setHasOptionsMenu(true);
        // Must exist before any ArtistLoadTask is constructed, since the constructor clears it.
        artists = new ArrayList<>();

        disposables = new CompositeDisposable();
        // app is used later by onActivityResult to persist the tree grant.
        app = (Common) context.getApplicationContext();

        gotoTopButton = rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);

            }
        });


        recyclerView = rootView.findViewById(R.id.recyclerView);
        fastScroller = rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter is set before the first load starts, so onProgressUpdate has one to fill.
        adapter = new SongPageAdapter(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When idle, the button fades to transparent after 1500 ms. A new drag cancels
                // that pending fade and shows it fully, while settling only shows it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    gotoTopButton.animate().alpha(0f).setStartDelay(1500);
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    gotoTopButton.animate().cancel();
                    gotoTopButton.setAlpha(1f);
                    gotoTopButton.setVisibility(View.VISIBLE);
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    gotoTopButton.setAlpha(1f);
                    gotoTopButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);
            }
        });

        // The constructor runs here on the main thread, clearing artists and becoming loadTask
        // before any background work.
        new ArtistLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the disposables created in onCreateView.
        disposables.dispose();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDeleteComplete() {
        // Reloads from the table after a delete so the list reflects it.
        loadArtists();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is created on every call. The unregister in onStop must run before the next
        // registration, or the old one is lost.
        receiver = new ArtistEditReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_DELETE");
        filter.addAction("EDIT_MODE_ADD");
        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        // From API 33 a runtime-registered receiver must state whether it is exported.
        // RECEIVER_NOT_EXPORTED limits it to this app's broadcasts, which include the
        // ACTION_STOP_EDITMODE this fragment sends itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration made in onStart.
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Results reach the UI only through publishProgress; doInBackground returns nothing and
     * onPostExecute is not overridden.
     */
    @SuppressLint("StaticFieldLeak")
    class ArtistLoadTask extends AsyncTask<Void, ArrayList<Artist>, Void> {

        /**
         * Runs on the thread that builds the task, clearing the shared list so this load's
         * progress updates start copying from index zero.
         */
        ArtistLoadTask() {
            artists.clear();
            loadTask = this;
        }

        private ArrayList<Artist> queryArtists() {

            ArrayList<Artist> artistList = new ArrayList<>();

            // The two preferences are concatenated straight into ORDER BY. With sort key
            // noOfTracksByArtist and the default type " ASC" this gives SELECT * FROM ArtistTable
            // ORDER BY noOfTracksByArtist ASC, where the leading space of the type separates it
            // from the column.
            String query = "SELECT * FROM ArtistTable ORDER BY " + Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_ORDER, "artistName") + Preferences.getInstance().getString(Preferences.PrefKey.ARTIST_SORT_TYPE, " ASC");
            SQLiteDatabase db = PlaylistManager.getInstance(context).getDatabase();
            Cursor cursor = db.rawQuery(query, null);

            // A null cursor or an empty table publishes nothing, so setItems is not called for
            // this load.
            if (cursor != null && (cursor.moveToFirst())) {

                do {
                    Artist artist = new Artist(cursor.getLong(cursor.getColumnIndex("artistId")), cursor.getString(cursor.getColumnIndex("artistName")), cursor.getString(cursor.getColumnIndex("artistAlbumArt")), cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist")), cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist")));
                    // Artists whose songs are all hidden are skipped and never published.
                    if (!MediaStoreQueries.allSongsHidden("ARTIST", "" + artist.id)) {
                        // The lock guards this add against onProgressUpdate reading the same list
                        // on the main thread.
                        synchronized (artistList) {
                            artistList.add(artist);
                        }
                        // The same growing list is published once per kept artist. The main thread
                        // therefore gets one update per row, even though the list may already be
                        // longer when an update arrives.
                        publishProgress(artistList);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }


            return artistList;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                Log.d("taskissue", "event doInBackground");
                // The returned list is discarded. Any exception ends the load after printing, and
                // rows already shown stay in place.
                queryArtists();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @SafeVarargs
        @Override
        protected final void onProgressUpdate(ArrayList<Artist>... values) {
            super.onProgressUpdate(values);
            if (loadTask != this) return;
            try {
                // Append the next artist from the growing background list
                synchronized (values[0]) {
                    // Each update copies the element at artists.size(). If A, B and C are added
                    // before the first update runs, the three updates still copy A, then B, then
                    // C, one per call.
                    artists.add(values[0].get(artists.size()));
                }
                // A failed copy is logged and skipped, and the adapter is not refreshed for that
                // update.
                adapter.setItems(artists);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }


    }


    /**
     * Actions are compared case-insensitively. Any exception, such as from a null action or a null
     * adapter in the branches that don't check it, is printed and ignored.
     */
    class ArtistEditReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                    if (adapter != null) {
                        adapter.exitEditMode();
                    }

                } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                    // A missing extra counts as false, and the toggle applies only while the
                    // adapter is in edit mode.
                    boolean isChecked = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                    if (adapter.editMode) adapter.selectAll(isChecked);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                    adapter.playSelectedSongs();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                    adapter.shareSelectedSongs();
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                    try {
                        // Kept in pendingDelete so onActivityResult can repeat this delete once
                        // the storage grant returns.
                        pendingDelete = adapter.collectSelectedSongs();
                        MusicUtils.deleteSongs(ArtistFragment.this, pendingDelete, ArtistFragment.this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Sent even if the delete threw, so edit mode ends either way; this receiver
                    // also gets it and exits the adapter's edit mode.
                    Intent stopEditMode = new Intent();
                    stopEditMode.setAction("ACTION_STOP_EDITMODE");
                    // Uses the fragment's context field from onCreateView, not the receiver's
                    // context argument.
                    ArtistFragment.this.context.sendBroadcast(stopEditMode);
                } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                    adapter.openAddOptions();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


}
