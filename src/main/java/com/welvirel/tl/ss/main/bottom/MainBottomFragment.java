/*
 * Drives the host's bottom bar in two states. One is the mini player, which shows the current or
 * last-queued song and redraws on every now-playing broadcast. The other is an edit bar of fixed
 * buttons. onEditModeChanged chooses which edit buttons show from a page title or source name, and
 * setNothingSelected enables or dims them from the host's selection count. rootView and the child
 * views are set in onCreateView, so the public methods need the view to exist.
 */
package com.welvirel.tl.ss.main.bottom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.welvirel.music.edge.model.ControlButtons;
import com.welvirel.tl.ss.main.favorite.FavoriteFragment;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.adapter.SongPageAdapter;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;

import java.util.ArrayList;

/**
 * The bottom bar: the mini player, or in edit mode the actions the current list handles.
 */
public class MainBottomFragment extends Fragment {
    /**
     * Every edit button. Each is identified by its resource entry name, for example bot_play, both
     * when bound and when chosen for a page.
     */
    private static final int[] EDIT_BUTTONS = {R.id.bot_play, R.id.bot_add, R.id.bot_share, R.id.bot_delete,
            R.id.bot_remove, R.id.bot_rename, R.id.bot_edit_tag};
    private View rootView, player, editBar;
    private ImageView art, play;
    private TextView title, artist;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any now-playing update redraws the whole player from the current state.
            refreshUi();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_bottom, container, false);
        player = rootView.findViewById(R.id.bottom_player);
        editBar = rootView.findViewById(R.id.bottom_edit_bar);
        art = rootView.findViewById(R.id.bottom_art);
        play = rootView.findViewById(R.id.bottom_play);
        title = rootView.findViewById(R.id.bottom_title);
        artist = rootView.findViewById(R.id.bottom_artist);

        player.setOnClickListener(v -> ((Common) getActivity().getApplicationContext()).getPlaybackController().openNowPlaying());
        // SSmusicActivity toggles the service on this extra, and the lists refresh their marker.
        play.setOnClickListener(v -> getActivity().sendBroadcast(new Intent("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI")
                .putExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE", true)));
        rootView.findViewById(R.id.bottom_next).setOnClickListener(v -> ((Common) getActivity().getApplicationContext()).getPlaybackController().playNext());
        for (int id : EDIT_BUTTONS) {
            // Each button is handed to ControlButtons together with its entry name.
            ControlButtons.bindEditModeTouch(rootView.findViewById(id), getActivity(), getResources().getResourceEntryName(id));
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so updates are received only while started.
        getActivity().registerReceiver(receiver, new IntentFilter("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(receiver);
    }

    public void refreshUi() {
        Common app = (Common) getActivity().getApplicationContext();
        Song song = null;
        // With the service running, the song is the service's current one. Otherwise the saved
        // queue and CURRENT_SONG_POSITION give the last song, and an index outside the queue
        // leaves the bar blank.
        if (app.isServiceRunning()) {
            song = app.getService().getCurrentSong();
        } else {
            ArrayList<Song> queue = app.getDatabaseHelper().getQueue();
            int index = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);
            if (index >= 0 && index < queue.size()) song = queue.get(index);
        }
        // Pause shows only when the service is running and playing; without the service the button
        // always shows play.
        play.setImageResource(app.isServiceRunning() && app.getService().isPlaying() ? R.drawable.music_pause : R.drawable.music_play);
        title.setText(song != null ? song.title : "");
        artist.setText(song != null ? song.artist : "");
        // With no song the text is cleared but the last art stays. A failed album art load falls
        // back to the song image.
        if (song != null) {
            Picasso.get().load(MusicUtils.getAlbumArtUri(song.albumId)).placeholder(R.drawable.song_image_item)
                    .error(R.drawable.song_image_item).into(art);
        }
    }

    public void setAccentColor(int color) {
        rootView.setBackgroundColor(color);
    }

    public void setNothingSelected(boolean nothingSelected) {
        for (int id : EDIT_BUTTONS) {
            View button = rootView.findViewById(id);
            button.setEnabled(!nothingSelected);
            // Disabled buttons are also dimmed to 30% opacity.
            button.setAlpha(nothingSelected ? 0.3F : 1F);
        }
    }

    /**
     * pageTitle is the main screen's page title, or the CALL_FROM_CLASS of an ActivityCommon list.
     */
    public void onEditModeChanged(boolean editMode, String pageTitle) {
        player.setVisibility(editMode ? View.GONE : View.VISIBLE);
        editBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
        if (!editMode) return;
        // Checked in order and compared without case: the main screen's page titles first, then
        // the source names ActivityCommon passes. Anything unmatched gets the song list set.
        String buttons;
        if (pageTitle.equalsIgnoreCase(getString(R.string.favorite))) {
            buttons = "bot_play bot_share bot_remove";
        } else if (pageTitle.equalsIgnoreCase(getString(R.string.title_playlist))) {
            buttons = "bot_play bot_add bot_share bot_delete bot_rename";
        } else if (pageTitle.equalsIgnoreCase(getString(R.string.title_alb)) || pageTitle.equalsIgnoreCase(getString(R.string.title_artist))
                || pageTitle.equalsIgnoreCase(getString(R.string.title_genres)) || pageTitle.equalsIgnoreCase(SongPageAdapter.ARTIST_SOURCE)) {
            buttons = "bot_play bot_add bot_share bot_delete";
        } else if (pageTitle.equalsIgnoreCase(PlaylistFragment.class.getSimpleName()) || pageTitle.equalsIgnoreCase(FavoriteFragment.TAG)) {
            buttons = "bot_play bot_add bot_share bot_delete bot_remove bot_edit_tag";
        } else {
            // the Tracks page and the other song lists
            buttons = "bot_play bot_add bot_share bot_delete bot_edit_tag";
        }
        for (int id : EDIT_BUTTONS) {
            // A button shows when its entry name appears in the chosen string. contains is a
            // substring check, so no entry name may be contained in another.
            rootView.findViewById(id).setVisibility(buttons.contains(getResources().getResourceEntryName(id)) ? View.VISIBLE : View.GONE);
        }
        // A new edit mode starts with nothing selected, so the shown buttons stay dimmed until the
        // host sends a count.
        setNothingSelected(true);
    }
}
