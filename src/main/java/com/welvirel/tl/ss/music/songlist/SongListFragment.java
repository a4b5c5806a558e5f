/*
 * Shows a list of songs, either the whole music library (top level) or one sub-list (favorites, a
 * playlist, a genre, or the ActivityCommon source), and handles play, shuffle, sort, edit-mode and
 * per-song actions on it. reloadSongs picks a loader for the current mode. The async loaders clear
 * the shared songs list, then rebuild it one entry per progress update, and the adapter holds that
 * same list. A receiver registered in onStart and removed in onStop turns app broadcasts into
 * playback and edit-mode actions. Deletes go through MusicUtils.deleteSongs with this fragment as
 * callback, so onDeleteComplete reloads; a storage grant (request 29) retries pendingDelete.
 */
package com.welvirel.tl.ss.music.songlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.tl.ss.main.ActivityCommon;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.main.bottom.AddOptionActivity;
import com.welvirel.tl.ss.main.favorite.FavoriteFragment;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.Views.FastScrollerSong;
import com.welvirel.tl.ss.music.callbacks.DeleteCallback;
import com.welvirel.tl.ss.music.callbacks.FragmentHost;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.genre.GenreAdapter;
import com.welvirel.tl.ss.music.model.AddOptionData;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.tagEditor.Id3TagEditorActivity;
import com.welvirel.tl.ss.music.tasks.AddToQueueTask;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.ArrayList;

/**
 * The lint suppression covers the two-argument constructor. A fragment that the framework restores
 * is built with the no-argument constructor instead, which sets topLevel true and leaves listType
 * and listId null.
 */
@SuppressLint("ValidFragment")
public class SongListFragment extends Fragment implements DeleteCallback, View.OnClickListener {

    /**
     * listType is null in top-level mode. Each listType.equalsIgnoreCase call below runs only
     * after topLevel has been checked false, or from a child-menu id that is inflated only in
     * sub-list mode.
     */
    public String listType, listId;
    /**
     * Chooses library mode: the FolderScanTask loader, the sort_song menu and the SONG_SORT_ORDER
     * key. When false, listType picks all three instead.
     */
    boolean topLevel;
    AlertDialog dialog;
    private SongListAdapter adapter;
    private Context context;
    private FragmentHost activityCallbacks;
    private FastScrollerSong fastScroller;
    private CompositeDisposable disposables;
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * The shared list. Loaders clear it in their constructors, progress updates append to it, and
     * the same reference is passed to the adapter. Play, shuffle and the per-song actions all read
     * from it. Some onPostExecute methods replace it with the loaded list.
     */
    private ArrayList<Song> songs = new ArrayList<>();
    private PopupMenu sortMenu;
    private BroadcastReceiver updateReceiver;
    private ImageView gotoTopButton;
    /**
     * Application object, set in onCreateView. It supplies the playback controller, the database
     * helper and the content resolver used for the storage grant.
     */
    private Common app;
    /**
     * Index into songs that the per-song cases of onClick read for their target song.
     */
    private int position;
    // The edit bar's delete, kept for its retry once the storage grant (request 29) comes back.
    private ArrayList<Song> pendingDelete;

    /**
     * Library mode; listType and listId stay null.
     */
    public SongListFragment() {
        topLevel = true;
    }

    /**
     * Sub-list mode: type picks the loader in reloadSongs() and the sort menu and preference key used.
     * listId is the genre or playlist id where one applies.
     */
    public SongListFragment(String type, String listId) {
        this.listType = type;
        this.listId = listId;
        topLevel = false;
    }

    /**
     * Paints every item title black, then paints the one item that matches the stored sort
     * preference deep orange. Each mode reads its own key and compares its values
     * case-insensitively against the strings that sortMenuListener writes. For example,
     * SONG_SORT_ORDER "artist" highlights song_artist. A stored value that matches no item returns
     * early and leaves every title black. So does a listType with no branch.
     */
    private void highlightSortOption(PopupMenu sortMenu) {

        MenuItem selected;
        SpannableString spanString;
        ForegroundColorSpan foregroundColorSpan;

        if (topLevel) {
            // With nothing stored, the default "_display_name" makes the name item the highlighted
            // one.
            String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, "_display_name");

            // The reset pass makes sure at most one item ends up coloured once the chosen title is
            // restyled below.
            for (int i = 0; i < sortMenu.getMenu().size(); i++) {
                MenuItem item = sortMenu.getMenu().getItem(i);
                SpannableString plainTitle = new SpannableString(item.getTitle());
                plainTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, plainTitle.length(), 0);
                item.setTitle(plainTitle);
            }

            if (sortOrder.equalsIgnoreCase("_display_name")) {

                selected = sortMenu.getMenu().findItem(R.id.song_name);
                spanString = new SpannableString(selected.getTitle());
                foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));

            } else {
                if (sortOrder.equalsIgnoreCase("date_added")) {

                    selected = sortMenu.getMenu().findItem(R.id.song_date);
                    spanString = new SpannableString(selected.getTitle());
                    foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
                } else if (sortOrder.equalsIgnoreCase("artist")) {

                    selected = sortMenu.getMenu().findItem(R.id.song_artist);
                    spanString = new SpannableString(selected.getTitle());
                    foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
                } else {
                    return;
                }

            }
        } else if (listType.equalsIgnoreCase(FavoriteFragment.TAG) || listType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
            String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");

            for (int i = 0; i < sortMenu.getMenu().size(); i++) {
                MenuItem item = sortMenu.getMenu().getItem(i);
                SpannableString plainTitle = new SpannableString(item.getTitle());
                plainTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, plainTitle.length(), 0);
                item.setTitle(plainTitle);
            }

            if (sortOrder.equalsIgnoreCase("songTitle")) {
                selected = sortMenu.getMenu().findItem(R.id.song_name_child);
                spanString = new SpannableString(selected.getTitle());
                foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
            } else if (sortOrder.equalsIgnoreCase("songArtist")) {
                selected = sortMenu.getMenu().findItem(R.id.song_artist_child);
                spanString = new SpannableString(selected.getTitle());
                foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
            } else {
                return;
            }

        } else if (listType.equalsIgnoreCase(GenreAdapter.callSource)) {
            String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, MediaStore.Audio.Media.TITLE);

            for (int i = 0; i < sortMenu.getMenu().size(); i++) {
                MenuItem item = sortMenu.getMenu().getItem(i);
                SpannableString plainTitle = new SpannableString(item.getTitle());
                plainTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, plainTitle.length(), 0);
                item.setTitle(plainTitle);
            }

            if (sortOrder.equalsIgnoreCase(MediaStore.Audio.Media.TITLE)) {
                selected = sortMenu.getMenu().findItem(R.id.song_name_child);
                spanString = new SpannableString(selected.getTitle());
                foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
            } else if (sortOrder.equalsIgnoreCase(MediaStore.Audio.Media.ARTIST)) {
                selected = sortMenu.getMenu().findItem(R.id.song_artist_child);
                spanString = new SpannableString(selected.getTitle());
                foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.deep_orange));
            } else {
                return;
            }
        } else {
            return;
        }

        // Reached only when a branch has set both selected and its span; each early return skips
        // the restyle.
        spanString.setSpan(foregroundColorSpan, 0, spanString.length(), 0);
        selected.setTitle(spanString);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Returned from the tag editor
            case 3565:
                if (resultCode == Activity.RESULT_OK) {
                    // Reloads so that edited tags appear in the list.
                    reloadSongs();
                }
                break;
            // Storage access granted: retry deleting the selected song
            case 29:
                if (resultCode == Activity.RESULT_OK) {
                    // Keeps read and write access to the granted uri across restarts before the
                    // delete is tried again.
                    app.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    try {
                        // Retries with pendingDelete, which either the single-song delete in
                        // onClick or the edit-bar delete in the receiver has set. This fragment is
                        // also the callback, so a completed delete reloads the list.
                        MusicUtils.deleteSongs(this, pendingDelete, this);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activityCallbacks is set only when the host is SSmusicActivity. Under any other host it
        // stays null, and that null is what the adapter receives.
        if (context instanceof SSmusicActivity)
            activityCallbacks = (FragmentHost) context;

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_song_layout, viewGroup, false);
        context = getContext();
        setHasOptionsMenu(true);
        // Created here and disposed in onDetach.
        disposables = new CompositeDisposable();
        app = (Common) context.getApplicationContext();

        fastScroller = rootView.findViewById(R.id.fast_scroller);
        gotoTopButton = rootView.findViewById(R.id.goto_top);
        gotoTopButton.setOnClickListener(this);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        fastScroller.setRecyclerView(recyclerView);
        // The adapter gets listType, which is null at top level. It must exist before any loader,
        // because every loader constructor calls adapter.setSongs.
        adapter = new SongListAdapter(this, activityCallbacks, new SongAdapterListener(), listType);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Idle starts fading the go-to-top button to alpha 0 after a 1500 ms delay.
                // Dragging has no break and falls through into settling, so both states make the
                // button opaque and visible. Dragging also calls clearAnimation first.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        gotoTopButton.animate().alpha(0.0f).setStartDelay(1500);
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        gotoTopButton.clearAnimation();
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        gotoTopButton.setAlpha(1.0f);
                        gotoTopButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // disposables is created only in onCreateView. If the fragment detaches without having
        // built a view, it is null here, and the catch absorbs that.
        try {
            disposables.dispose();
            activityCallbacks = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.song_playall:

                try {
                    // Shuffle mode is stored as 0 before playing from index 0, and as 1 before
                    // shuffling. Any exception from the controller is logged and the click does
                    // nothing more.
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
                    app.getPlaybackController().playSongAt(songs, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case R.id.song_shuffall:
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                    app.getPlaybackController().shuffleSongs(songs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            case R.id.goto_top:
                recyclerView.smoothScrollToPosition(0);
                return;
            case R.id.add_to_favorite:
                app.getDatabaseHelper().addToFavorites(songs.get(position));
                break;
            case R.id.delete:
                // The delete is wrapped in a one-song list and kept in pendingDelete, so a storage
                // grant coming back as request 29 can retry the same delete.
                ArrayList<Song> toDelete = new ArrayList<>();
                toDelete.add(songs.get(position));
                pendingDelete = toDelete;
                try {
                    MusicUtils.deleteSongs(SongListFragment.this, toDelete, SongListFragment.this);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.edit_tag:
                // The tag editor gets the song's path and album id. Its result comes back under
                // 3565, and onActivityResult reloads the list on RESULT_OK.
                Intent tagEditor = new Intent(getActivity(), Id3TagEditorActivity.class);
                tagEditor.putExtra("SONG_PATH", songs.get(position).path);
                tagEditor.putExtra("ALBUM_ID", songs.get(position).albumId);
                startActivityForResult(tagEditor, 3565);
                break;
            case R.id.share:
                MusicUtils.shareSong(getActivity(), songs.get(position).path);
                break;
            case R.id.use_as_ringtone:
                MusicUtils.setRingtone((AppCompatActivity) getActivity(), songs.get(position).id);
                break;
            case R.id.play_next:
                // Play-next and add-to-queue build the same task and differ only in the boolean:
                // false here, true below.
                new AddToQueueTask(songs.get(position).title, false, songs.get(position)).execute();
                break;
            case R.id.add_to_queue:
                new AddToQueueTask(songs.get(position).title, true, songs.get(position)).execute();
                break;
            case R.id.add_to_playlist:
                ArrayList<Song> toAdd = new ArrayList<>();
                toAdd.add(songs.get(position));
                // Hands the single song to AddOptionActivity inside an AddOptionData under the
                // "BOTTOM_ADD_DATA" extra.
                Intent addOptions = new Intent(getContext(), AddOptionActivity.class);
                addOptions.putExtra("BOTTOM_ADD_DATA", new AddOptionData(toAdd));
                startActivity(addOptions);
                break;
            default:
                return;
        }

        // Only the per-song cases get here.
        dialog.dismiss();
    }

    @Override
    public void onDeleteComplete() {
        // Runs after MusicUtils finishes a delete, whether it came from onClick, the edit bar or
        // the request-29 retry.
        reloadSongs();
    }

    @Override
    public void onResume() {
        // Every resume rebuilds the list, including returns from the tag editor, the add-options
        // screen and the storage grant screen.
        reloadSongs();
        super.onResume();
    }

    /**
     * Picks a loader by mode. Top level scans the whole library through FolderScanTask. The
     * ActivityCommon source uses PlaylistManager's task. Genres are queried right here on the
     * calling thread. Favorites and playlists use SongLoadTask, and the playlist case also passes
     * listId. Any other listType loads nothing. The async tasks run on AsyncTask's thread pool,
     * and no earlier task is cancelled before a new one starts.
     */
    public void reloadSongs() {

        if (!topLevel) {
            if (listType.equalsIgnoreCase(ActivityCommon.callSource)) {
                PlaylistManager.getInstance(getContext()).new PlaylistLoadTask(adapter, listType) {
                    @Override
                    protected void onPostExecute(ArrayList<Song> loaded) {
                        super.onPostExecute(loaded);
                        // super.onPostExecute runs first with the loaded list. The fragment then
                        // keeps that list as songs, so play, shuffle and row actions use what was
                        // loaded.
                        songs = loaded;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (listType.equalsIgnoreCase(GenreAdapter.callSource)) {
                // The list is cleared and refilled in place, so the adapter's reference stays the
                // same object. This query runs on whatever thread calls reloadSongs, such as the
                // main thread from onResume.
                songs.clear();
                songs.addAll(MediaStoreQueries.querySongs("GENRES", listId));
                adapter.setSongs(songs);
            } else if (listType.equalsIgnoreCase(FavoriteFragment.TAG)) {
                new SongLoadTask(adapter, listType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (listType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                new SongLoadTask(adapter, listType, listId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            new FolderScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        updateReceiver = new SongActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SHUFF_ALL");
        filter.addAction("ACTION_PLAY_ALL");
        filter.addAction("UPDATE_TAG");
        filter.addAction("ACTION_STOP_EDITMODE");
        filter.addAction("ACTION_CHECK_ALL");
        filter.addAction("EDIT_MODE_PLAY");
        filter.addAction("EDIT_MODE_SHARE");
        filter.addAction("EDIT_MODE_DELETE");
        filter.addAction("EDIT_MODE_REMOVE");
        filter.addAction("EDIT_MODE_ADD");
        filter.addAction("EDIT_MODE_TAG");
        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(updateReceiver, filter);
        }
    }

    public void enterSelectionMode() {
        adapter.enterSelectionMode();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart; a new receiver object is created on each start.
        getContext().unregisterReceiver(updateReceiver);
    }

    /**
     * Turns adapter events into "ACTION_CLICK_ON_EDIT_MODE" broadcasts for the edit-mode title,
     * and runs the header's sort, play and shuffle controls.
     */
    class SongAdapterListener implements SongListAdapter.SongListListener {
        @Override
        public void onSelectionChanged(boolean selectAllMode, int position, int selectedSongCount) {
            Intent intent = new Intent();
            intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
            intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedSongCount);
            if (!selectAllMode) {
                intent.putExtra("NEED_UPDATE_TITLE", true);
            }
            intent.putExtra("SUM_ITEM", adapter.getItemCount() - 1);
            getContext().sendBroadcast(intent);
        }

        @Override
        public void onSongClicked(boolean selectionMode, int selectedSongCount, int clickedPosition, TextView titleText, TextView subText, Song clickedSong) {
            // Outside selection mode this listener sends nothing.
            if (selectionMode) {
                Intent intent = new Intent();
                intent.setAction("ACTION_CLICK_ON_EDIT_MODE");
                intent.putExtra("UPDATE_COUNT_ITEM_ON_TITLE", selectedSongCount);
                getContext().sendBroadcast(intent);
            }
        }

        @Override
        public void onHeaderClicked(ImageView sort, TextView play, TextView shuf) {
            if (sort != null) {
                if (!topLevel) {
                    // A new PopupMenu is built on every tap and replaces the field. The child menu
                    // holds the song_name_child and song_artist_child ids, and sort_song holds the
                    // library ids.
                    sortMenu = new PopupMenu(getContext(), sort);
                    sortMenu.getMenuInflater().inflate(R.menu.sort_song_child, sortMenu.getMenu());
                } else {
                    sortMenu = new PopupMenu(getContext(), sort);
                    sortMenu.getMenuInflater().inflate(R.menu.sort_song, sortMenu.getMenu());
                }
                sortMenu.setOnMenuItemClickListener(sortMenuListener);
                // Highlighting runs before show so the menu opens with the current order marked.
                highlightSortOption(sortMenu);
                sortMenu.show();
            }
            if (play != null) {
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 0);
                    app.getPlaybackController().playSongAt(songs, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (shuf != null) {
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                    app.getPlaybackController().shuffleSongs(songs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class SongActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_SHUFF_ALL")) {
                try {
                    Preferences.getInstance().putInt(Preferences.PrefKey.SHUFFLE_MODE, 1);
                    app.getPlaybackController().shuffleSongs(songs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equalsIgnoreCase("ACTION_PLAY_ALL")) {
                try {
                    // Unlike the header's play and the play-all click, this path leaves the stored
                    // SHUFFLE_MODE as it is.
                    app.getPlaybackController().playSongAt(songs, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equalsIgnoreCase("UPDATE_TAG")) {
                reloadSongs();
            } else if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                if (adapter != null) adapter.exitSelectionMode();
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CHECK_ALL")) {
                // The extra's key is the action name. true selects every row and false clears
                // them, and the broadcast is ignored unless the adapter is already in selection
                // mode.
                boolean isCheckAll = intent.getBooleanExtra("ACTION_CHECK_ALL", false);
                if (adapter.selectionMode) adapter.setAllSelected(isCheckAll);
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_PLAY")) {
                adapter.playSelected();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_SHARE")) {
                adapter.shareSelectedSongs();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_TAG")) {
                // sendBroadcast delivers later, after this onReceive returns. So the
                // ACTION_STOP_EDITMODE sent here comes back to this receiver and exits selection
                // mode only after openTagEditor has run on the current selection.
                Intent stopEditMode = new Intent();
                stopEditMode.setAction("ACTION_STOP_EDITMODE");
                SongListFragment.this.context.sendBroadcast(stopEditMode);
                adapter.openTagEditor();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_DELETE")) {
                try {
                    // The selected songs are kept in pendingDelete for a request-29 retry. The
                    // stop-edit broadcast goes out even if the delete throws.
                    pendingDelete = adapter.getSelectedSongs();
                    MusicUtils.deleteSongs(SongListFragment.this, pendingDelete, SongListFragment.this);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                Intent stopEditMode = new Intent();
                stopEditMode.setAction("ACTION_STOP_EDITMODE");
                SongListFragment.this.context.sendBroadcast(stopEditMode);
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_ADD")) {
                // Same ordering as the tag case: the selection is still intact when openAddOptions
                // reads it.
                Intent stopEditMode = new Intent();
                stopEditMode.setAction("ACTION_STOP_EDITMODE");
                SongListFragment.this.context.sendBroadcast(stopEditMode);
                adapter.openAddOptions();
            } else if (intent.getAction().equalsIgnoreCase("EDIT_MODE_REMOVE")) {
                Intent stopEditMode = new Intent();
                stopEditMode.setAction("ACTION_STOP_EDITMODE");
                SongListFragment.this.context.sendBroadcast(stopEditMode);
                // Only sub-lists with an id can have songs removed. The reload runs either way.
                if (listId != null) {
                    adapter.removeSelectedFromList(listId);
                }
                reloadSongs();
            } else if (intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE") ||
                    intent.getAction().equalsIgnoreCase("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI")) {
                // Redraws the rows so the now-playing state shown on each item is current.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each choice writes one preference, then reloads. Library choices write the SONG_SORT_ORDER
     * values that queryAllSongs places at the front of its ORDER BY, with SONG_SORT_TYPE appended:
     * "artist" plus " ASC" gives "artist ASC". Child choices write the favorites key or the genre
     * key, depending on listType. For other sub-list types neither key is written, but the reload
     * still runs. Returning false marks the click as not consumed.
     */
    private PopupMenu.OnMenuItemClickListener sortMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

            try {
                switch (menuItem.getItemId()) {
                    case R.id.song_name:
                        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER, "_display_name");
                        reloadSongs();
                        break;
                    case R.id.song_artist:
                        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER, "artist");
                        reloadSongs();
                        break;
                    case R.id.song_date:
                        Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER, "date_added");
                        reloadSongs();
                        break;
                    case R.id.song_name_child: {
                        if (listType.equalsIgnoreCase(FavoriteFragment.TAG) || listType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");
                        } else if (listType.equalsIgnoreCase(GenreAdapter.callSource)) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, MediaStore.Audio.Media.TITLE);
                        }
                        reloadSongs();
                        break;
                    }
                    case R.id.song_artist_child: {
                        if (listType.equalsIgnoreCase(FavoriteFragment.TAG) || listType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songArtist");
                        } else if (listType.equalsIgnoreCase(GenreAdapter.callSource)) {
                            Preferences.getInstance().putString(Preferences.PrefKey.SONG_SORT_ORDER_GENRE, MediaStore.Audio.Media.ARTIST);
                        }
                        reloadSongs();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    @SuppressLint("StaticFieldLeak")
    public class SongLoadTask extends AsyncTask<Void, ArrayList<Song>, ArrayList<Song>> {

        SongListAdapter adapter;
        String listType, listId;

        public SongLoadTask(SongListAdapter adapter, String listType) {
            this.adapter = adapter;
            this.listType = listType;
            // Clearing `songs` up front is what lets progress updates rebuild it from index 0. See
            // onProgressUpdate. The adapter shares the list, so it is told at once.
            songs.clear();
            adapter.setSongs(songs);
        }

        /**
         * Same as the two-argument form, plus the playlist id that doInBackground passes to
         * queryMediaStore.
         */
        public SongLoadTask(SongListAdapter adapter, String listType, String listId) {
            this.adapter = adapter;
            this.listType = listType;
            this.listId = listId;
            songs.clear();
            adapter.setSongs(songs);
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");
                if (listType.equalsIgnoreCase(FavoriteFragment.TAG)) {
                    return loadFavorites();
                } else if (listType.equalsIgnoreCase(GenreAdapter.callSource)) {

                } else if (listType.equalsIgnoreCase(PlaylistFragment.class.getSimpleName())) {
                    return queryMediaStore("PLAYLISTS", listId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        /**
         * The local songs shadows the fragment's field. The field is filled only through
         * onProgressUpdate, not here. An empty table fails moveToFirst and returns an empty list.
         * Column names, including "tackNo", must match FavoritesTable exactly.
         */
        public ArrayList<Song> loadFavorites() {
            ArrayList<Song> songs = new ArrayList<>();
            String sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER_FAV, "songTitle");
            PlaylistManager favoriteDb = PlaylistManager.getInstance(getContext());
            SQLiteDatabase db = favoriteDb.getReadableDatabase();
            // The stored sort value is spliced into the SQL as a column name: "songTitle" gives
            // "SELECT * FROM FavoritesTable ORDER BY songTitle ASC".
            Cursor c = db.rawQuery("SELECT * FROM FavoritesTable ORDER BY " + sortOrder + " ASC", null);

            if (c.moveToFirst()) {
                do {
                    Song song = new Song(c.getLong(c.getColumnIndex("songId")),
                            c.getString(c.getColumnIndex("songTitle")),
                            c.getString(c.getColumnIndex("songAlbum")),
                            c.getLong(c.getColumnIndex("albumId")),
                            c.getString(c.getColumnIndex("songArtist")),
                            c.getLong(c.getColumnIndex("artistId")),
                            c.getString(c.getColumnIndex("songPath")),
                            c.getInt(c.getColumnIndex("tackNo")),
                            c.getLong(c.getColumnIndex("songDuration")));
                    songs.add(song);
                    // The same growing list is published after each row. Updates arrive later on
                    // the main thread, where each one copies a single element, so the number of
                    // rows equals the number of updates.
                    publishProgress(songs);
                } while (c.moveToNext());
            }
            c.close();

            return songs;
        }

        @Override
        protected void onPostExecute(ArrayList<Song> audioList) {
            super.onPostExecute(audioList);

            try {

                adapter.setSongs(audioList);
                songs.clear();
                songs = audioList;
                Intent intent = new Intent();
                intent.setAction("ACTION_UPDATE_TITLE_COUNT_ITEM");
                intent.putExtra("ACTION_UPDATE_TITLE_COUNT_ITEM", String.valueOf(audioList.size()));
                getContext().sendBroadcast(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @SafeVarargs
        @Override
        protected final void onProgressUpdate(ArrayList<Song>... values) {
            super.onProgressUpdate(values);
            try {

                songs.add(values[0].get(songs.size()));
                adapter.setSongs(songs);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }

        /**
         * Builds a uri, selection, arguments and sort order from the type, reads each row into a
         * Song, and publishes progress per row as loadFavorites does. Only "PLAYLISTS" is passed
         * from this class. ALBUMS and ARTIST filter music with non-empty titles by id through a
         * bound argument. GENRES and real playlists read a members uri. SONGS reads all music. An
         * unknown type leaves uri null.
         */
        private ArrayList<Song> queryMediaStore(String mediaStoreType, String typeId) {
            Uri uri;
            String selection, sortOrder;
            String[] selectionArg = null;

            Common application = Common.getInstance();

            String[] projection = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.TRACK,
                    MediaStore.Audio.Media.ARTIST_ID
            };

            if (mediaStoreType.equalsIgnoreCase("ALBUMS")) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                        MediaStore.Audio.Media.TITLE + " != '' AND " +
                        MediaStore.Audio.Media.ALBUM_ID + "=?";

                selectionArg = new String[]{typeId};
                sortOrder = MediaStore.Audio.Media.TITLE_KEY;

            } else if (mediaStoreType.equalsIgnoreCase("ARTIST")) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                        MediaStore.Audio.Media.TITLE + " != '' AND " +
                        MediaStore.Audio.Media.ARTIST_ID + "=?";

                selectionArg = new String[]{typeId};
                sortOrder = MediaStore.Audio.Media.TITLE_KEY;
            } else if (mediaStoreType.equalsIgnoreCase("GENRES")) {
                uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(typeId));
                selection = null;
                sortOrder = MediaStore.Audio.Media.TITLE_KEY;

            } else if (mediaStoreType.equalsIgnoreCase("PLAYLISTS")) {
                // Negative ids are the built-in playlists: recently added, favorites, top played, recently played
                if (typeId.equalsIgnoreCase("-1")) {
                    // DATE_ADDED is stored in seconds, hence the division by 1000, and 604800 is
                    // seconds per week (7 × 86400). With the default of 1 week and the current
                    // time at 1,700,000,000 s, the cutoff is 1,699,395,200.
                    long cutOff = System.currentTimeMillis() / 1000 - Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1) * 604800;
                    selection = MediaStore.Audio.Media.DATE_ADDED + ">" + cutOff + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
                    sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else if (typeId.equalsIgnoreCase("-2")) {
                    return loadFavorites();
                } else if (typeId.equalsIgnoreCase("-3")) {
                    return application.getDatabaseHelper().getTopTracks();
                } else if (typeId.equalsIgnoreCase("-4")) {
                    return application.getDatabaseHelper().getRecentSongs();
                } else {
                    // Member rows carry the song's id in AUDIO_ID, so slot 0 of the projection is
                    // swapped to read it. idColumn is switched to match below.
                    projection[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
                    uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(typeId));
                    selection = null;
                    sortOrder = MediaStore.Audio.Playlists.Members.TITLE;
                }
            } else if (mediaStoreType.equalsIgnoreCase("SONGS")) {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // The stored order and direction are joined, for example "title_key" plus " ASC"
                // gives "title_key ASC".
                sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY) +
                        Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
                selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                        MediaStore.Audio.Media.TITLE + " != ''";
            } else {
                uri = null;
                selection = sortOrder = null;
            }

            ArrayList<Song> songs = new ArrayList<>();

            Cursor mediaStoreCursor = Common.getInstance().getContentResolver().query(uri, projection, selection, selectionArg, sortOrder);
            int idColumn = mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media._ID);

            // Every PLAYLISTS id that gets this far, other than "-1", is a real playlist, because
            // -2 to -4 return earlier. Those rows take their id from AUDIO_ID, while recently
            // added and the other types keep _ID.
            if (!typeId.equalsIgnoreCase("-1") && mediaStoreType.equalsIgnoreCase("PLAYLISTS")) {
                idColumn = mediaStoreCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            }

            // A cursor with no rows gives an empty list.
            if (mediaStoreCursor != null && mediaStoreCursor.moveToFirst()) {
                do {
                    Song song = new Song(mediaStoreCursor.getLong(idColumn),
                            mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                            mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                            mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                            mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                            mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                            mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                            mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.TRACK)),
                            mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    songs.add(song);
                    publishProgress(songs);
                } while (mediaStoreCursor.moveToNext());
            }

            if (mediaStoreCursor != null) {
                mediaStoreCursor.close();
            }

            return songs;
        }
    }

    @SuppressLint("StaticFieldLeak")
    class FolderScanTask extends AsyncTask<Void, ArrayList<Song>, ArrayList<Song>> {
        /**
         * Distinct parent folders, collected in onPostExecute in order of first appearance.
         */
        ArrayList<String> folderPaths;

        FolderScanTask() {
            songs.clear();
            adapter.setSongs(songs);
            folderPaths = new ArrayList<>();
        }

        @Override
        protected ArrayList<Song> doInBackground(Void... voids) {
            try {
                Log.d("taskissue", "event doInBackground");
                return queryAllSongs();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Selects music rows with non-empty titles, sorted by the stored order plus direction, for
         * example "date_added" plus " ASC". A null cursor throws at getColumnIndex before the
         * later null check. The catch turns that into null, and onPostExecute ignores null.
         */
        private ArrayList<Song> queryAllSongs() {
            try {
                Uri uri;
                String sortOrder, selection;
                String[] projection = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.ARTIST_ID
                };

                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER, MediaStore.Audio.Media.TITLE_KEY) +
                        Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");

                selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " +
                        MediaStore.Audio.Media.TITLE + " != ''";
                ArrayList<Song> visibleSongs = new ArrayList<>();
                ArrayList<Song> allSongs = new ArrayList<>();
                Cursor mediaStoreCursor = Common.getInstance().getContentResolver().query(uri, projection, selection, null, sortOrder);
                int idColumn = mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media._ID);

                if (mediaStoreCursor != null && mediaStoreCursor.moveToFirst()) {
                    do {
                        Song song = new Song(mediaStoreCursor.getLong(idColumn),
                                mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                                mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                                mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                                mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                                mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID)),
                                mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                                mediaStoreCursor.getInt(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.TRACK)),
                                mediaStoreCursor.getLong(mediaStoreCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                        File file = new File(song.path);
                        String folderPath = file.getParent();
                        // Songs in hidden folders are not shown, but still count for the folder list
                        if (Preferences.getInstance().getFolderStatus(folderPath).equalsIgnoreCase("hide")) {

                        } else {
                            visibleSongs.add(song);
                            // Progress is published with visibleSongs, so the index in
                            // onProgressUpdate walks only visible songs. With files in /a (shown),
                            // /b (hidden) and /a again, two updates copy visibleSongs[0] and [1],
                            // while allSongs holds all three.
                            publishProgress(visibleSongs);
                        }
                        allSongs.add(song);
                    } while (mediaStoreCursor.moveToNext());
                }

                if (mediaStoreCursor != null) {
                    mediaStoreCursor.close();
                }
                return allSongs;
            } catch (NullPointerException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Song> audioList) {
            super.onPostExecute(audioList);
            if (audioList == null) return;
            try {
                // Collect the distinct parent folders of all songs
                for (int num = 0; num < audioList.size(); num++) {
                    File file = new File(audioList.get(num).path);
                    // The empty-list branch only handles the first song. After that, each parent
                    // is compared against every stored folder.
                    if (folderPaths.size() != 0) {
                        boolean newFolder = true;
                        for (int i = 0; i < folderPaths.size(); i++) {
                            if (folderPaths.get(i).equalsIgnoreCase(file.getParent())) {
                                newFolder = false;
                                break;
                            }
                        }
                        if (newFolder)
                            folderPaths.add(file.getParent());
                    } else {
                        folderPaths.add(file.getParent());
                    }
                }
                // The count goes under NUM_SONG_PATH and each folder under the key's string form
                // followed by its index. With three folders that means suffixes 0, 1 and 2.
                Preferences.getInstance().putInt(Preferences.PrefKey.NUM_SONG_PATH, folderPaths.size());
                for (int i = 0; i < folderPaths.size(); i++) {
                    Preferences.getInstance().putString(Preferences.PrefKey.NUM_SONG_PATH + String.valueOf(i), folderPaths.get(i));
                }
                Intent intent = new Intent();
                intent.setAction("ACTION_UPDATE_SONG_PATH");
                // Tells listeners that the stored folder list has been rewritten.
                getContext().sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @SafeVarargs
        @Override
        protected final void onProgressUpdate(ArrayList<Song>... values) {
            super.onProgressUpdate(values);
            try {
                songs.add(values[0].get(songs.size()));
                adapter.setSongs(songs);
            } catch (Exception e) {
                Log.d("onProgressUpdate", "  update fail  ");
            }
        }
    }
}
