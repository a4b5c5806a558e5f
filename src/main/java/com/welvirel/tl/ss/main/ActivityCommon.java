/*
 * Hosts one list or artist page chosen by the launching intent. CALL_FROM_CLASS picks the kind and
 * ADAPTER_VALUE the id. Together they choose between ArtistFragment and SongListFragment, whether
 * the heart and the tools button show, and which edit buttons MainBottomFragment offers. Edit mode
 * runs on broadcasts between the list and this activity: the list reports selection counts, the
 * header toggles select-all, and back or ACTION_STOP_EDITMODE leaves the mode. The receiver lives
 * only between onStart and onStop. bottomFragment must already be in the layout under the tag
 * bottom_fragment, since several methods call it without a check.
 */
package com.welvirel.tl.ss.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Picasso;
import com.welvirel.tl.ss.main.artist.ArtistFragment;
import com.welvirel.tl.ss.main.bottom.MainBottomFragment;
import com.welvirel.tl.ss.main.favorite.FavoriteFragment;
import com.welvirel.tl.ss.main.favorite.HomeItem;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.adapter.SongPageAdapter;
import com.welvirel.tl.ss.music.ads.AdManager;
import com.welvirel.tl.ss.music.callbacks.FragmentHost;
import com.welvirel.tl.ss.music.createplaylist.ClearRecentlyPlayedDialog;
import com.welvirel.tl.ss.music.createplaylist.ClearTopTracksDialog;
import com.welvirel.tl.ss.music.createplaylist.RecentlyAddedDialog;
import com.welvirel.tl.ss.music.createplaylist.UnfavoriteDialog;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.genre.GenreAdapter;
import com.welvirel.tl.ss.music.playList.AddSongToPlayList;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.songlist.SongListFragment;

/**
 * One list (favourites, a playlist, a genre) or one artist under a header, with the edit bar.
 */
public class ActivityCommon extends AppCompatActivity implements FragmentHost, View.OnClickListener {

    /**
     * A list type of its own: SongListFragment loads it with PlaylistManager.PlaylistLoadTask.
     */
    public static String callSource = ActivityCommon.class.getSimpleName();

    /**
     * The intent's title, source kind and list or artist id, kept for the favourite item, the
     * tools menu and the fragment.
     */
    private String title, source, value;
    private Fragment fragment;
    private MainBottomFragment bottomFragment;
    private View titleContainer, titleEditContainer;
    private TextView titleEdit, countText;
    private RadioButton radioTitle;
    private ImageView favoriteButton;
    private boolean editMode;
    /**
     * The total to show when select-all is checked, as last sent in SUM_ITEM.
     */
    private int selectedCount;
    private AdManager adsHelper = new AdManager();
    private Common app;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("ACTION_UPDATE_TITLE_COUNT_ITEM")) {
                // The count arrives as a string extra and is parsed here; a missing or non-numeric
                // value throws.
                int count = Integer.parseInt(intent.getStringExtra("ACTION_UPDATE_TITLE_COUNT_ITEM"));
                countText.setText(MusicUtils.makeLabel(ActivityCommon.this, R.plurals.Ntracks, count));
            } else if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                // Also reached after this activity's own back handling, which broadcasts the same
                // action; turning edit mode off twice changes nothing more.
                setEditMode(false);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                if (intent.hasExtra("NEED_UPDATE_TITLE")) {
                    // NEED_UPDATE_TITLE carries the new edit mode state. Each extra is applied
                    // only when present, so one broadcast can carry any mix of them.
                    setEditMode(intent.getBooleanExtra("NEED_UPDATE_TITLE", false));
                }
                if (intent.hasExtra("SUM_ITEM")) {
                    selectedCount = intent.getIntExtra("SUM_ITEM", 0);
                }
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {
                    updateSelectedCount(intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0));
                }
            } else if (intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE") && app.isServiceRunning()) {
                // the mini player's play/pause
                app.getService().togglePlayback();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        app = (Common) getApplicationContext();
        title = getIntent().getStringExtra("TITLE_FRAGMENT");
        source = getIntent().getStringExtra("CALL_FROM_CLASS");
        value = getIntent().getStringExtra("ADAPTER_VALUE");
        adsHelper.init(this);

        titleContainer = findViewById(R.id.title_container);
        titleEditContainer = findViewById(R.id.title_container_edit);
        titleEdit = findViewById(R.id.title_edit);
        radioTitle = findViewById(R.id.radio_title);
        countText = findViewById(R.id.common_count);
        favoriteButton = findViewById(R.id.common_favorite);
        ((TextView) findViewById(R.id.common_title)).setText(title);
        ((TextView) findViewById(R.id.common_subtitle)).setText(getIntent().getStringExtra("FAV_NUM_TRACK"));
        // The header image is loaded only when a URI was passed; otherwise the layout's own image
        // stays.
        if (getIntent().getStringExtra("FAV_IMG_URI") != null) {
            Picasso.get().load(getIntent().getStringExtra("FAV_IMG_URI")).into((ImageView) findViewById(R.id.common_image));
        }
        // Looked up by tag, not created here, so the layout must supply it.
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");

        // These flags set the page's controls: the heart shows only for artists and genres, the
        // tools only for playlists and favourites, and artists get no play-all or shuffle.
        boolean artist = SongPageAdapter.ARTIST_SOURCE.equalsIgnoreCase(source);
        boolean list = PlaylistFragment.class.getSimpleName().equalsIgnoreCase(source) || FavoriteFragment.TAG.equalsIgnoreCase(source);
        if (artist || GenreAdapter.callSource.equalsIgnoreCase(source)) {
            // The heart shows as set when a saved favourite has this source, compared without
            // case, and exactly this value.
            for (HomeItem item : PlaylistManager.getInstance(this).getFavoriteItems()) {
                if (item.source.equalsIgnoreCase(source) && item.value.equals(value))
                    favoriteButton.setImageResource(R.drawable.no_love);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
        }
        // INVISIBLE rather than GONE keeps the button's space in the header.
        findViewById(R.id.common_tools).setVisibility(list ? View.VISIBLE : View.INVISIBLE);
        if (artist) {
            findViewById(R.id.common_play_all).setVisibility(View.GONE);
            findViewById(R.id.common_shuffle).setVisibility(View.GONE);
        }
        for (int id : new int[]{R.id.common_back, R.id.common_favorite, R.id.common_tools, R.id.common_play_all,
                R.id.common_shuffle, R.id.title_container_edit}) {
            findViewById(id).setOnClickListener(this);
        }

        // Artists get ArtistFragment with the artist id. Every other source goes to
        // SongListFragment, which loads its songs from source and value.
        fragment = artist ? new ArtistFragment(value) : new SongListFragment(source, value);
        getSupportFragmentManager().beginTransaction().replace(R.id.common_container, fragment).commit();
        // a built-in list tool changes the list, so it is reloaded when the dialog closes
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                if (f instanceof DialogFragment && fragment instanceof SongListFragment)
                    ((SongListFragment) fragment).reloadSongs();
            }
        }, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_back:
                onBackPressed();
                break;
            case R.id.common_play_all:
                sendBroadcast(new Intent("ACTION_PLAY_ALL"));
                break;
            case R.id.common_shuffle:
                sendBroadcast(new Intent("ACTION_SHUFF_ALL"));
                break;
            case R.id.common_favorite:
                HomeItem item = new HomeItem();
                item.source = source;
                // Only artists and genres can reach here, since the heart is hidden for other
                // sources, so anything that is not an artist is saved as a genre.
                item.type = getString(SongPageAdapter.ARTIST_SOURCE.equalsIgnoreCase(source) ? R.string.artist : R.string.genres);
                item.value = value;
                item.title = title;
                item.subtitle = getIntent().getStringExtra("FAV_NUM_TRACK");
                item.imageUri = getIntent().getStringExtra("FAV_IMG_URI");
                PlaylistManager.getInstance(this).save(item);
                favoriteButton.setImageResource(R.drawable.no_love);
                break;
            case R.id.common_tools:
                showTools(v);
                break;
            case R.id.title_container_edit:
                // The header's select-all toggle. Checked shows the SUM_ITEM total, unchecked
                // shows the prompt, and the list is told through ACTION_CHECK_ALL.
                radioTitle.setChecked(!radioTitle.isChecked());
                updateSelectedCount(radioTitle.isChecked() ? selectedCount : 0);
                sendBroadcast(new Intent("ACTION_CHECK_ALL").putExtra("ACTION_CHECK_ALL", radioTitle.isChecked()));
                break;
        }
    }

    private void showTools(View anchor) {
        final DialogFragment dialog;
        int dialogTitle;
        // The values -1 to -4 each pick one built-in list tool dialog; any other value is a plain
        // playlist with no tool dialog.
        if (value.equals("-1")) {
            dialog = new RecentlyAddedDialog();
            dialogTitle = R.string.recently_added_desc;
        } else if (value.equals("-2")) {
            dialog = new UnfavoriteDialog();
            dialogTitle = R.string.unfavorite;
        } else if (value.equals("-3")) {
            dialog = new ClearTopTracksDialog();
            dialogTitle = R.string.clear_top_tracks;
        } else if (value.equals("-4")) {
            dialog = new ClearRecentlyPlayedDialog();
            dialogTitle = R.string.clear_recently_played;
        } else {
            dialog = null;
            dialogTitle = 0;
        }
        PopupMenu popup = new PopupMenu(this, anchor);
        // Plain playlists and -2 offer add songs, and the four built-in lists offer their dialog,
        // so -2 gets both. Item 2 exists only when dialog is set, which keeps the else branch
        // below from running with a null dialog.
        if (dialog == null || value.equals("-2"))
            popup.getMenu().add(0, 1, 0, R.string.add_songs);
        if (dialog != null)
            popup.getMenu().add(0, 2, 0, dialogTitle);
        popup.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == 1) {
                // value is parsed as the playlist id, so it must be numeric; for -2 the id passed
                // is -2.
                startActivity(new Intent(this, AddSongToPlayList.class).putExtra("ID_PLAYLIST", Long.parseLong(value)));
            } else {
                dialog.show(getSupportFragmentManager(), "LIST_TOOLS");
            }
            return true;
        });
        popup.show();
    }

    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Entering edit mode always starts with select-all unchecked.
        if (editMode)
            radioTitle.setChecked(false);
        titleEditContainer.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        titleContainer.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        // The bottom bar picks its edit buttons from the source, so it must follow every mode
        // change.
        bottomFragment.onEditModeChanged(editMode, source);
    }

    private void updateSelectedCount(int countSelected) {
        // Zero shows the prompt text and disables the bottom edit buttons; any other count is
        // shown as a number and enables them.
        if (countSelected == 0) {
            titleEdit.setText(R.string.select_tracks);
        } else {
            titleEdit.setText(String.valueOf(countSelected));
        }
        bottomFragment.setNothingSelected(countSelected == 0);
    }

    public void launchIntent(Intent intent) {
        adsHelper.launch(intent);
    }

    public void showAddOptions(Intent intent) {
        adsHelper.handleIntent(intent);
    }

    @Override
    public void refresh() {
        bottomFragment.refreshUi();
    }

    @Override
    public void onBackPressed() {
        // The first back leaves edit mode and tells the list to drop its selection; only a later
        // back closes the activity.
        if (editMode) {
            setEditMode(false);
            sendBroadcast(new Intent("ACTION_STOP_EDITMODE"));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the mini player on return, since the bottom bar's receiver is off while stopped.
        bottomFragment.refreshUi();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE_TITLE_COUNT_ITEM");
        filter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        filter.addAction("ACTION_STOP_EDITMODE");
        // With this action registered, a mini player play/pause is also seen here, because it
        // arrives on this action with the PLAY_PAUSE extra.
        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        // Registered in onStart and removed in onStop, so broadcasts sent while stopped are
        // missed.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }
}
