/*
 * Lists every song from MediaStore, lets the user filter and select songs, and on the Ok item adds
 * the selection to the playlist named by the ID_PLAYLIST extra, or to favorites when that id is
 * -2. Songs are queried on an io thread with RxJava and reach the adapter on the main thread; the
 * observer sits in a CompositeDisposable disposed in onDestroy. Each onResume loads blurred album
 * art, and updateBackground alternates two runnables that crossfade between the stacked bgMain and
 * bgSub views.
 */
package com.welvirel.tl.ss.music.playList;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.RingdroidPermissions;
import com.welvirel.tl.ss.music.songCutter.Views.FastScroller;
import com.welvirel.tl.ss.music.image.ImageUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;

public class AddSongToPlayList extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private Bitmap background;
    private ImageView bgMain;
    private ImageView bgSub;
    private Common app;
    private Song currentSong;
    private ArrayList<Song> playlistSongs;
    private ArrayList<Song> songs;
    private SongsPlayListAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private FastScroller fastScroller;
    private SearchView searchView;
    private CompositeDisposable disposables;
    private Toolbar toolbar;
    /**
     * Target playlist from the intent, 0 when the extra is missing; -2 routes the selection to
     * favorites.
     */
    long playlistId;
    private Handler handler;
    /**
     * Album id of the art last requested. It starts at 0, so the first song with a non-zero album
     * id always loads, and resumes on the same album skip the work.
     */
    private long lastAlbumId;
    /**
     * Picks which runnable the next updateBackground posts: true fades bgSub in over bgMain, false
     * fades bgSub out to reveal bgMain. It flips on every call.
     */
    private boolean bgToggle = true;
    /**
     * True until the first background is applied; that first bitmap is shown on bgSub at once,
     * without a fade.
     */
    private boolean firstBackground = true;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Lets the layout extend under the system bars; the list later gets a bottom margin of
        // getNavigationBarHeight so its last rows stay uncovered.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        setContentView(R.layout.add_song_layout);

        app = (Common) getApplicationContext();
        handler = new Handler();
        bgMain = findViewById(R.id.bg_main);
        bgSub = findViewById(R.id.bg_sub);

        playlistId = getIntent().getLongExtra("ID_PLAYLIST", 0);
        songs = new ArrayList<>();
        disposables = new CompositeDisposable();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Choose songs");
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onNavigateUp(view));
        recyclerView = findViewById(R.id.recycler_view);
        fastScroller = findViewById(R.id.fast_scroller);
        emptyView = findViewById(R.id.empty_view);
        fastScroller.setRecyclerView(recyclerView);
        // The adapter collects the user's picks in selectedSongs, which onOptionsItemSelected
        // reads.
        adapter = new SongsPlayListAdapter(playlistId, getApplicationContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);

        // Without the permissions nothing is queried; the empty view shows and the list and fast
        // scroller are hidden.
        if (RingdroidPermissions.hasPermissions(this, false)) {

            loadSongs();

        } else {
            fastScroller.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        int navigationBar = ImageUtils.getNavigationBarHeight(this);

        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        relativeLayoutParams.setMargins(0, 0, 0, navigationBar);
        recyclerView.setLayoutParams(relativeLayoutParams);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_song_options, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        // Shows the search field expanded but without focus, so no keyboard opens on entry.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this); // setting onQueryTextListner
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        ArrayList<Song> filteredValues = RingdroidPermissions.searchSongs(query);
        adapter.updateList(filteredValues);
        return false;
    }

    /**
     * Takes the song whose art to show from the service when Common reports it running, otherwise
     * from the saved queue position in the database. Both paths blur on a background thread at
     * scale 0.04 and radius 3, then store the result in background and call updateBackground on
     * the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadBackground() {

        if (app.isServiceRunning()) {
            currentSong = app.getService().getCurrentSong();

            if (currentSong != null) {
                // Only a different album starts a task; on this path an unchanged album does
                // nothing at all.
                if (lastAlbumId != currentSong.albumId) {
                    lastAlbumId = currentSong.albumId;
                    new AsyncTask<Void, Void, Bitmap>() {
                        int blurRadius = 3;
                        float blurScale = 0.04f;

                        @Override
                        protected Bitmap doInBackground(Void... voids) {

                            Uri albumUri = MusicUtils.getAlbumArtUri(currentSong.albumId);
                            try {
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), albumUri);
                                return BitmapBlur.blur(bitmap, blurScale, blurRadius);

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            background = bitmap;
                            updateBackground();
                        }

                    }.execute();
                }
            }
        } else {

            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    int blurRadius = 3;
                    float blurScale = 0.04f;
                    int currentPosition;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        try {
                            playlistSongs = app.getDatabaseHelper().getQueue();
                            currentPosition = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);

                            // An empty queue or a saved position past its end throws here, is
                            // caught, and yields null, which shows the theme color. An unchanged
                            // album returns the current bitmap, so the crossfade still runs with
                            // the same image.
                            if (lastAlbumId != playlistSongs.get(currentPosition).albumId) {
                                lastAlbumId = playlistSongs.get(currentPosition).albumId;

                                Uri albumUri = MusicUtils.getAlbumArtUri(playlistSongs.get(currentPosition).albumId);
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), albumUri);
                                return BitmapBlur.blur(bitmap, blurScale, blurRadius);
                            }
                            // The same album: the art already shown stays.
                            return background;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        background = bitmap;
                        updateBackground();
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

    }


    private void onNavigateUp(View v) {
        onBackPressed();
    }

    private void loadSongs() {

        DisposableObserver<ArrayList<Song>> observer = new DisposableObserver<ArrayList<Song>>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(ArrayList<Song> songs) {
                AddSongToPlayList.this.songs.clear();
                AddSongToPlayList.this.songs.addAll(songs);
                adapter.updateList(AddSongToPlayList.this.songs);
            }
        };
        // The query runs on an io thread and onNext copies the result into the songs field on the
        // main thread. onError is empty, so a failed query leaves the list as it was.
        Observable.fromCallable(() -> MediaStoreQueries.querySongs("SONGS", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(observer);
        disposables.add(observer);

    }

    /**
     * Puts the new background on bgMain underneath, then fades bgSub out and hides it when the
     * animation ends, so old art dissolves into new. With no bitmap, bgMain gets the theme color
     * instead.
     */
    Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (background == null) {
                firstBackground = false;
                bgMain.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        bgSub.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bgSub.startAnimation(animation);

            } else {
                bgMain.clearColorFilter();
                bgMain.setImageBitmap(background);
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        bgSub.setVisibility(View.INVISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                try {
                    bgSub.startAnimation(animation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };
    /**
     * Puts the new background on bgSub and fades it in over bgMain. The first bitmap is shown at
     * once and the method returns early; a null background sets the theme color and clears
     * firstBackground, so later bitmaps fade.
     */
    Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            if (background == null) {
                firstBackground = false;
                bgSub.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.main_color_ss));
            } else {
                if (firstBackground) {
                    firstBackground = false;
                    bgSub.setImageBitmap(background);
                    bgSub.setVisibility(View.VISIBLE);
                    return;
                } else {
                    bgSub.clearColorFilter();
                    bgSub.setImageBitmap(background);
                }

            }
            bgSub.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
            bgSub.startAnimation(animation);


        }
    };

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Ok saves adapter.selectedSongs and closes the screen: -2 goes to PlaylistManager favorites,
     * any other id to MusicUtils.addSongsToPlaylist. Other items are left unhandled by returning
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.menu_ok) {
            if (playlistId == -2L) {
                PlaylistManager.getInstance(getApplicationContext()).addToFavorites(adapter.selectedSongs);

            } else {

                MusicUtils.addSongsToPlaylist(this.getApplicationContext(), playlistId, adapter.selectedSongs);
            }
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen so a song change made elsewhere is picked up.
        loadBackground();
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Alternating the runnables puts each new bitmap on the view that is not on top.
     * removeCallbacks drops a still-pending run of the same runnable, so quick updates do not
     * queue duplicates.
     */
    public void updateBackground() {

        if (bgToggle) {
            bgToggle = false;
            handler.removeCallbacks(fadeInRunnable);
            handler.post(fadeInRunnable);
        } else {
            bgToggle = true;
            handler.removeCallbacks(fadeOutRunnable);
            handler.post(fadeOutRunnable);
        }
    }
}
