/*
 * Builds one page of the now-playing pager for the song at the "POSITION" argument, which indexes
 * the hosting activity's songList through TrackInfo.populate. onCreateView picks a layout from
 * stored preferences and shows either a custom image from preference bytes or album art loaded
 * asynchronously by ImageLoader. It then reads title and artist tags from the audio file in an
 * AsyncTask and wires up the favorite button and the overflow menu. styleMode, trackInfo and the
 * views are set in onCreateView and read later by the image callbacks, the AsyncTask and the touch
 * listener. Those callbacks therefore depend on onCreateView having run first.
 */
package com.welvirel.tl.ss.music.nowPlaying;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.welvirel.music.edge.model.DampedCosineInterpolator;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.DialogWelvirel.CustomRepeatDialog;
import com.welvirel.tl.ss.music.edge.provider.PrefsHelper;
import com.welvirel.tl.ss.music.edge.service.MainService;
import com.welvirel.tl.ss.music.image.ImageUtils;
import com.welvirel.tl.ss.music.query.FontCache;
import com.welvirel.tl.ss.music.query.TrackInfo;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class NowPlayingFragment extends Fragment {
    /**
     * 1 selects the full-image layout and 2 the layout with a circular cover; the image-loading
     * callbacks read it after onCreateView has set it.
     */
    int styleMode;
    boolean proUnlocked = false;
    private View rootView;
    private TrackInfo trackInfo;
    private TextView songNameText, artistAlbumText;
    private ImageButton overflowButton;
    private PopupMenu overflowMenu;
    /**
     * Index into the hosting NowPlayingActivity's songList; Bundle.getInt returns 0 when the
     * "POSITION" key is absent.
     */
    private int position;
    private ImageView favoriteButton, coverArtView, defaultImageView;
    private Context appContext;
    private Common commonApp;
    /**
     * overflowMenu is only built in onCreateView, and this listener is attached at the end of that
     * method, so the menu exists before any click reaches it.
     */
    private View.OnClickListener overflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            overflowMenu.show();
        }
    };
    /**
     * Only the custom_repeat item is handled; any other item id does nothing. The method returns
     * false for every item, which reports the click as not consumed.
     */
    private PopupMenu.OnMenuItemClickListener overflowItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                if (item.getItemId() == R.id.custom_repeat) {
                    try {
                        // The A-B repeat dialog opens only after playback has started; otherwise a
                        // short toast asks the user to start playback first.
                        if (commonApp.isPlaybackStarted()) {
                            // The transaction is handed to the dialog's show with the tag
                            // "repeatCustomDialog" rather than committed here.
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            new CustomRepeatDialog().show(transaction, "repeatCustomDialog");
                        } else {
                            Toast.makeText(appContext, R.string.start_playback_to_activate_ab_repeat, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    };
    
    @SuppressLint("StaticFieldLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the application object to be a Common; it is outside any try, so any
        // other application class throws here.
        commonApp = (Common) getActivity().getApplicationContext();
        // The pro flag is set only when the stored "welvirel_prover" string equals "true",
        // ignoring case. Style 1 needs both the pro flag and STYLE_NOW == 1; every other case uses
        // style 2 and the pro layout.
        if (PrefsHelper.getString(getContext(), "welvirel_prover").equalsIgnoreCase("true")) {
            proUnlocked = true;
            if ((PrefsHelper.getInt(getContext(), "STYLE_NOW")) == 1) {
                styleMode = 1;
                rootView = inflater.inflate(R.layout.fragment_playlist_pager_fill, container, false);
            } else {
                styleMode = 2;
                rootView = inflater.inflate(R.layout.fragment_playlist_pager_fill_pro, container, false);
            }
        } else {
            styleMode = 2;
            rootView = inflater.inflate(R.layout.fragment_playlist_pager_fill_pro, container, false);
        }
        RelativeLayout songInfoLayout = rootView.findViewById(R.id.songInfoLayout);
        // When the navigation bar height is non-zero it becomes the bottom margin of the song info
        // block, which lifts the block above the bar; a height of 0 leaves the layout params
        // untouched.
        int navigationBarHeight = ImageUtils.getNavigationBarHeight(getActivity());
        if (navigationBarHeight != 0) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) songInfoLayout.getLayoutParams();
            lp.setMargins(0, 0, 0, navigationBarHeight);
            songInfoLayout.setLayoutParams(lp);
        }
        appContext = getActivity().getApplicationContext();
        Bundle bundlePos = getArguments();
        // getArguments must return a Bundle; the fragment is expected to be created with one.
        position = bundlePos.getInt("POSITION");
        songNameText = rootView.findViewById(R.id.songName);
        artistAlbumText = rootView.findViewById(R.id.artistAlbumName);
        favoriteButton = rootView.findViewById(R.id.favorite_song);
        setupFavoriteTouch(favoriteButton);
        coverArtView = rootView.findViewById(R.id.coverArt);
        defaultImageView = rootView.findViewById(R.id.image_def);
        songNameText.setTypeface(FontCache.getTypeface(appContext, "Futura-Bold-Font"));
        artistAlbumText.setTypeface(FontCache.getTypeface(appContext, "Futura-Book-Font"));
        overflowButton = rootView.findViewById(R.id.now_playing_overflow_icon);
        // The popup is anchored to the overflow icon, and its items come from
        // now_playing_overflow_menu.
        overflowMenu = new PopupMenu(getActivity(), overflowButton);
        MenuInflater menuInflater = overflowMenu.getMenuInflater();
        menuInflater.inflate(R.menu.now_playing_overflow_menu, overflowMenu.getMenu());
        // If anything below fails, the exception is only printed; the marquee selection and
        // overflow click listener after this block are still set, so the page stays usable with
        // whatever text and image it has.
        try {
            overflowMenu.setOnMenuItemClickListener(overflowItemClickListener);
            trackInfo = new TrackInfo();
            // The cast requires the host to be a NowPlayingActivity, whose songList together with
            // position selects the song.
            trackInfo.populate(getContext(), ((NowPlayingActivity) getActivity()).songList, position);
            // The initial icon follows the favorite state stored in the database for this page's
            // song id.
            if (commonApp.getDatabaseHelper().isFavorite(trackInfo.getSongId())) {
                favoriteButton.setImageResource(R.drawable.favorite_no);
            } else {
                favoriteButton.setImageResource(R.drawable.favorite_yes);
            }
            if (proUnlocked) {
                final String PREFS_BACKGROUND_TYPE = "STYLE_NOW_IMAGE_DEFAULT";
                // Type 2 shows a user-chosen image stored in the preferences instead of the album art
                if (PrefsHelper.getInt(getContext(), PREFS_BACKGROUND_TYPE) == 2) {
                    if (styleMode == 2) {
                        try {
                            // Style 2 shows the stored circle image bytes cropped to a circle; a
                            // null bitmap or any exception falls back to the default image view.
                            Bitmap resizedBitmap = ImageUtils.toCircle(ImageUtils.decodeBytes(PrefsHelper.getImageBytes(getContext(), "NOW_IMMAGE_CIRCLE_BYTE")));
                            if (resizedBitmap != null) {
                                defaultImageView.setVisibility(View.GONE);
                                coverArtView.setImageBitmap(resizedBitmap);
                            } else {
                                defaultImageView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                            defaultImageView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        try {
                            // Style 1 shows the stored full image bytes unchanged, with the same
                            // fallback to the default image view.
                            Bitmap bitmap = ImageUtils.decodeBytes(PrefsHelper.getImageBytes(getContext(), "NOW_IMMAGE_FULL_BYTE"));
                            if (bitmap != null) {
                                defaultImageView.setVisibility(View.GONE);
                                coverArtView.setImageBitmap(bitmap);
                            } else {
                                defaultImageView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                            defaultImageView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Pro users without a custom background get album art loaded asynchronously;
                    // on failure this branch always uses def2, whatever the style.
                    ImageLoader.getInstance().displayImage(trackInfo.getAlbumArtUri(), coverArtView, new ImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            defaultImageView.setImageResource(R.drawable.def2);
                            defaultImageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The loaded cover is kept on trackInfo so the page's track object
                            // holds the bitmap that was actually shown.
                            trackInfo.setCover(loadedImage);
                            defaultImageView.setVisibility(View.GONE);
                            if (styleMode == 2) {
                                // Scaling ignores the aspect ratio, so 1000x600 art becomes
                                // 500x500 before the circular crop; passing false turns off
                                // bilinear filtering.
                                Bitmap bitmap = Bitmap.createScaledBitmap(loadedImage, 500, 500, false);
                                bitmap = ImageUtils.toCircle(bitmap);
                                coverArtView.setImageBitmap(bitmap);
                            } else
                                coverArtView.setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                }
            } else {
                // Non-pro users always get the album art path; the fallback drawable depends on
                // styleMode, def2 for style 2 and def4 otherwise.
                ImageLoader.getInstance().displayImage(trackInfo.getAlbumArtUri(), coverArtView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        int def;
                        if (styleMode == 2)
                            def = R.drawable.def2;
                        else
                            def = R.drawable.def4;
                        defaultImageView.setImageResource(def);
                        defaultImageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        trackInfo.setCover(loadedImage);
                        defaultImageView.setVisibility(View.GONE);
                        if (styleMode == 2) {
                            Bitmap bitmap = Bitmap.createScaledBitmap(loadedImage, 500, 500, false);
                            bitmap = ImageUtils.toCircle(bitmap);
                            coverArtView.setImageBitmap(bitmap);
                        } else
                            coverArtView.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }
            // Tags are read off the main thread, and onPostExecute applies them on the main
            // thread. title and artist start as empty strings, so a failed read leaves title empty
            // and triggers the trackInfo fallback.
            AsyncTask<Void, Void, Void> loadData = new AsyncTask<Void, Void, Void>() {
                String title = "", artist = "";

                @Override
                protected Void doInBackground(Void... voids) {
                    // The path comes from trackInfo, so populate must have succeeded before this
                    // task runs.
                    File file = new File(trackInfo.getPath());
                    try {
                        AudioFile audioFile = AudioFileIO.read(file);
                        // getTagOrCreateAndSetDefault gives a Tag object even for a file without
                        // one, so the getFirst calls below always have a tag to query.
                        Tag tag = audioFile.getTagOrCreateAndSetDefault();
                        title = tag.getFirst(FieldKey.TITLE);
                        artist = tag.getFirst(FieldKey.ARTIST);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    try {
                        // Only the title decides the source: with a tag title, the artist tag is
                        // shown as is, even if empty; without one, the second line becomes for
                        // example "Album - Artist" from trackInfo.
                        if (title.equalsIgnoreCase("")) {
                            try {
                                songNameText.setText(trackInfo.getTitle());
                            } catch (Exception e) {
                                e.printStackTrace();
                                // This placeholder is used only when reading the title from
                                // trackInfo throws.
                                songNameText.setText("UnknownSong");
                            }
                            artistAlbumText.setText(trackInfo.getAlbum() + " - " + trackInfo.getArtist());
                        } else {
                            songNameText.setText(title);
                            artistAlbumText.setText(artist);
                        }
                        // Selecting the TextViews is what lets a marquee-ellipsized label scroll
                        // its text.
                        songNameText.setSelected(true);
                        artistAlbumText.setSelected(true);
                    } catch (Exception ex) {
                        songNameText.setText(trackInfo.getTitle());
                        artistAlbumText.setText(trackInfo.getAlbum() + " - " + trackInfo.getArtist());
                        ex.printStackTrace();
                    }
                }
            };
            loadData.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Repeated here because the AsyncTask may not have finished, or the try block may have
        // failed before reaching it.
        songNameText.setSelected(true);
        artistAlbumText.setSelected(true);
        overflowButton.setOnClickListener(overflowClickListener);
        return rootView;
    }
    
    /**
     * The listener scales the view up on press and back down on release with a damped-cosine
     * interpolator. It returns true for every event, which consumes the touch stream, so the
     * view's own click handling never runs and the favorite toggle happens only here.
     */
    private void setupFavoriteTouch(View v) {
        final Interpolator interpolator = new DampedCosineInterpolator();
        
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        long startTime = System.currentTimeMillis();
                        float x = event.getX();
                        float y = event.getY();
                        // ViewPropertyAnimator starts on its own without an explicit start call:
                        // 70 ms up to 1.2x scale on press.
                        view.animate()
                                .scaleX(1.2f)
                                .scaleY(1.2f)
                                .setDuration(70)
                                .setInterpolator(interpolator);
                        break;
                    
                    case MotionEvent.ACTION_MOVE:
                        break;
                    
                    case MotionEvent.ACTION_UP:
                        // The release animation returns to 1.0x over 400 ms, so the damped
                        // interpolator has time to settle.
                        view.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(400)
                                .setInterpolator(interpolator);
                        
                        if (view.getId() == R.id.favorite_song) {
                            try {
                                // The toggle acts on the song the service is currently playing,
                                // taken from getService, not on this page's trackInfo.
                                commonApp.getDatabaseHelper().toggleFavorite(commonApp.getService().getCurrentSong());
                                final boolean isFavorite;
                                // The state is read back from the database after the toggle, so
                                // the icon and the flag sent to the service match what was stored.
                                if (commonApp.getDatabaseHelper().isFavorite(commonApp.getService().getCurrentSong().id)) {
                                    favoriteButton.setImageResource(R.drawable.favorite_no);
                                    isFavorite = true;
                                } else {
                                    favoriteButton.setImageResource(R.drawable.favorite_yes);
                                    isFavorite = false;
                                }
                                // Sent to MainService as action "UPDATE_FAVORITE_UI" with the new
                                // state in "is_love"; startService delivers it to the service's
                                // command handling.
                                Intent favoriteUpdate = new Intent(getContext(), MainService.class);
                                favoriteUpdate.setAction("UPDATE_FAVORITE_UI");
                                favoriteUpdate.putExtra("is_love", isFavorite);
                                getActivity().startService(favoriteUpdate);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        
                        break;
                }
                
                return true;
            }
        });
    }
}
