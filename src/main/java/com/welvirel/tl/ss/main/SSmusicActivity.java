/*
 * Hosts the main music screen: a tab strip and a paged set of library fragments that follow each
 * other, a blurred album-art background, a bottom bar fragment, and an overflow menu with rating,
 * feedback, equalizer and settings entries. A broadcast receiver registered in onStart and
 * unregistered in onStop drives three things: edit (multi-select) mode, play/pause, and background
 * reloads when the now-playing song changes. Background loads run on AsyncTask threads and hand
 * the blurred bitmap to switchBackground, which cross-fades two stacked ImageViews and recolors
 * the bottom bar from the new art. The last page shown is saved in onPause and restored in
 * onCreate and onResume. The tab strip only moves the pager when a scroll began with a user touch.
 */
package com.welvirel.tl.ss.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;

import com.welvirel.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.main.bottom.MainBottomFragment;
import com.welvirel.tl.ss.main.favorite.FavoriteFragment;
import com.welvirel.tl.ss.main.scanMusic.ScanMusicLibrary;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.FeedbackView;
import com.welvirel.tl.ss.music.DialogWelvirel.RateDialog;
import com.welvirel.tl.ss.music.R;
import com.welvirel.music.album.AlbumFragment;
import com.welvirel.tl.ss.music.adapter.ArtistFragment;
import com.welvirel.tl.ss.music.callbacks.FragmentHost;
import com.welvirel.tl.ss.music.edge.provider.PrefsHelper;
import com.welvirel.tl.ss.music.edge.setting.EdgeSettingFragment;
import com.welvirel.tl.ss.music.equalizer.EqualizerActivity;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.genre.GenreFragment;
import com.welvirel.tl.ss.music.ads.AdManager;
import com.welvirel.tl.ss.music.image.ImageUtils;
import com.welvirel.tl.ss.music.launcherActivity.LauncherPagerAdapter;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.nowPlaying.NotScrollViewPager;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.RingdroidPermissions;
import com.welvirel.music.search.SearchActivity;
import com.welvirel.tl.ss.music.songlist.SongListFragment;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import org.michaelevans.colorart.library.ColorArt;

import java.util.ArrayList;

public class SSmusicActivity extends AppCompatActivity implements DiscreteScrollView.ScrollStateChangeListener<TabAdapter.ViewHolder>, DiscreteScrollView.OnItemChangedListener<TabAdapter.ViewHolder>, View.OnClickListener, FragmentHost {
    /**
     * Delegate for ad setup, intent handling and the search screen launch; onCreate and onResume
     * call into it.
     */
    public AdManager adsHelper = new AdManager();
    RadioButton radioTitle;
    MainBottomFragment bottomFragment;
    LinearLayout editItem;
    LinearLayout eqItem;
    LinearLayout settingItem;
    LinearLayout feedbackItem;
    LinearLayout rateItem;
    LinearLayout policyItem;
    LinearLayout removeAdsItem;
    Dialog menuDialog;
    private LauncherPagerAdapter pagerAdapter;
    /**
     * Index of the page the pager last selected, kept by PageChangeListener so the tab strip can
     * snap back to it.
     */
    private int currentPage;
    /**
     * Set on a touch-down on the tab strip or by TabAdapter, and cleared in onScrollEnd, so only
     * user-started tab scrolls switch pages.
     */
    private boolean tabTouched = false;
    /**
     * bgMain is the lower background layer and bgSub the upper one that fades in and out over it.
     */
    private ImageView bgMain;
    private ImageView bgSub;
    /**
     * Chooses which runnable the next switchBackground call posts; onCreate sets it to true.
     */
    private boolean bgToggle;
    private Handler handler;
    /**
     * Latest blurred album art, written on the main thread in onPostExecute and read by both
     * background runnables.
     */
    private Bitmap bgBitmap;
    private Common app;
    private ArrayList<Song> playlist;
    private Song currentSong;
    /**
     * Id of the song whose art was last requested; starts at 0 and is updated before the load
     * finishes, so a failed load is not retried for the same song.
     */
    private long lastSongId;
    private RelativeLayout titleContainer;
    private RelativeLayout titleEditContainer;
    private TextView titleEdit;
    /**
     * False until the first onResume, which loads the background without delay.
     */
    private boolean resumed = false;
    private boolean editMode;
    /**
     * Total item count reported by the list fragments through the SUM_ITEM extra; shown when the
     * select-all radio is checked.
     */
    private int selectedCount;
    private ImageView searchButton;
    private ImageView menuButton;
    /**
     * Registered only between onStart and onStop for the three actions added to the filter there.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STOP_EDITMODE comes from a fragment leaving its selection mode, so only the local UI
            // is reset here and nothing is broadcast back.
            if (intent.getAction().equalsIgnoreCase("ACTION_STOP_EDITMODE")) {
                setEditMode(false);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_CLICK_ON_EDIT_MODE")) {
                // The extras are independent: one broadcast can switch edit mode, set the total
                // count and update the title count all at once.
                if (intent.hasExtra("NEED_UPDATE_TITLE")) {
                    setEditMode(intent.getBooleanExtra("NEED_UPDATE_TITLE", false));
                }
                if (intent.hasExtra("SUM_ITEM")) {
                    selectedCount = intent.getIntExtra("SUM_ITEM", 0);
                }
                if (intent.hasExtra("UPDATE_COUNT_ITEM_ON_TITLE")) {
                    updateSelectedCount(intent.getIntExtra("UPDATE_COUNT_ITEM_ON_TITLE", 0));
                }
            } else if (intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                playPause();
            } else {
                loadBackground();
            }
        }
    };
    /**
     * Posted by switchBackground to put the new art on the upper layer and fade it in over the old
     * art on bgMain.
     */
    Runnable showBgRunnable = new Runnable() {
        @Override
        public void run() {
            Bitmap bitmap;

            try {
                bgSub.setImageBitmap(bgBitmap);
                bgSub.setVisibility(View.VISIBLE);

                Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_bg_main);
                bgSub.startAnimation(fadeIn);
                // Crops the bottom tenth of the image without its left fifth: for a 100x200 bitmap
                // the strip starts at x 20, y 180 and is 80x20. A bitmap under 10 pixels high
                // gives a zero-height crop, which createBitmap rejects, so the catch samples the
                // whole bitmap.
                bitmap = Bitmap.createBitmap(bgBitmap, bgBitmap.getWidth() / 5, bgBitmap.getHeight() - bgBitmap.getHeight() / 10, bgBitmap.getWidth() * 4 / 5, bgBitmap.getHeight() / 10);

            } catch (Exception ex) {
                bitmap = Bitmap.createBitmap(bgBitmap, 0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
                ex.printStackTrace();
            }
            // Only the cropped strip, or the whole bitmap after a failed crop, is passed to ColorArt;
            // its background color becomes the bottom bar's accent color.
            int accentColor = new ColorArt(bitmap).getBackgroundColor();
            bottomFragment.setAccentColor(accentColor);
        }
    };
    /**
     * Counterpart of showBgRunnable: the new art goes on bgMain underneath, then bgSub fades out
     * to reveal it.
     */
    Runnable hideBgRunnable = new Runnable() {
        @Override
        public void run() {
            bgMain.setImageBitmap(bgBitmap);
            Animation fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_bg_main);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hiding bgSub only after the fade ends keeps it covering bgMain for the whole
                    // animation, and leaves it ready for the next fade-in.
                    bgSub.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            Bitmap bitmap;
            try {
                bgSub.startAnimation(fadeOut);
                // Same crop as in showBgRunnable, so the accent color comes from the same region
                // whichever layer shows the art.
                bitmap = Bitmap.createBitmap(bgBitmap, bgBitmap.getWidth() / 5, bgBitmap.getHeight() - bgBitmap.getHeight() / 10, bgBitmap.getWidth() * 4 / 5, bgBitmap.getHeight() / 10);
            } catch (Exception ex) {
                ex.printStackTrace();
                bitmap = Bitmap.createBitmap(bgBitmap, 0, 0, bgBitmap.getWidth(), bgBitmap.getHeight());
            }
            int accentColor = new ColorArt(bitmap).getBackgroundColor();
            bottomFragment.setAccentColor(accentColor);
        }
    };
    private View disableTabView;
    private NotScrollViewPager mainPager;
    private DiscreteScrollView tabScroll;

    /**
     * Tapping the edit-mode title toggles select-all. Unchecking shows a count of 0, and checking
     * shows selectedCount. The choice is then broadcast as ACTION_CHECK_ALL so the list fragments
     * can select or clear their items.
     */
    private void setupSelectAll() {
        titleEditContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean needSelectedAll = true;
                if (radioTitle.isChecked()) {
                    radioTitle.setChecked(false);
                    needSelectedAll = false;
                    updateSelectedCount(0);
                } else {
                    radioTitle.setChecked(true);
                    updateSelectedCount(selectedCount);
                }

                Intent intent = new Intent();
                intent.setAction("ACTION_CHECK_ALL");
                intent.putExtra("ACTION_CHECK_ALL", needSelectedAll);
                sendBroadcast(intent);
            }
        });

    }

    /**
     * Builds a new menu dialog on each call and routes every item to this activity's onClick,
     * which dismisses it. Any failure while building is only printed.
     */
    private void showMenuDialog() {
        try {
            menuDialog = new Dialog(this);
            menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            menuDialog.setContentView(R.layout.dialog_menu_ss_ms);

            editItem = menuDialog.findViewById(R.id.menu_edit);
            editItem.setOnClickListener(this);

            eqItem = menuDialog.findViewById(R.id.menu_eq);
            eqItem.setOnClickListener(this);

            settingItem = menuDialog.findViewById(R.id.menu_setting);
            settingItem.setOnClickListener(this);

            feedbackItem = menuDialog.findViewById(R.id.menu_feedback);
            feedbackItem.setOnClickListener(this);

            rateItem = menuDialog.findViewById(R.id.menu_rate);

            rateItem.setVisibility(View.VISIBLE);
            rateItem.setOnClickListener(this);

            policyItem = menuDialog.findViewById(R.id.menu_policy);

            policyItem.setVisibility(View.VISIBLE);
            policyItem.setOnClickListener(this);

            removeAdsItem = menuDialog.findViewById(R.id.menu_remove_ads);
            removeAdsItem.setVisibility(View.VISIBLE);
            removeAdsItem.setOnClickListener(this);

            // The folder page gets no edit entry, and the settings page loses both edit and
            // settings. Every other page shows all items.
            Fragment currentFragment = pagerAdapter.getFragmentByPosition(mainPager.getCurrentItem());
            if (currentFragment instanceof FolderFragment) {
                editItem.setVisibility(View.GONE);
            } else if (currentFragment instanceof EdgeSettingFragment) {
                editItem.setVisibility(View.GONE);
                settingItem.setVisibility(View.GONE);
            }

            WindowManager.LayoutParams params = menuDialog.getWindow().getAttributes();
            // The is_right_to_left resource picks the start or end gravity, anchoring the menu to
            // the top corner on the side where the menu button lies.
            if (getResources().getBoolean(R.bool.is_right_to_left)) {
                params.gravity = Gravity.TOP | Gravity.START;
            } else {
                params.gravity = Gravity.TOP | Gravity.END;
            }

            menuDialog.getWindow().setAttributes(params);
            menuDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tab and page order follows this array. The same array goes to TabAdapter and
     * LauncherPagerAdapter, so tab position i names page i. Reordering it changes which page index
     * each saved LAST_PAGE_USED value restores.
     */
    private String[] getTabTitles() {
        String[] titles = new String[]{
                getResources().getString(R.string.favorite),
                getResources().getString(R.string.title_playlist),
                getResources().getString(R.string.title_track),
                getResources().getString(R.string.title_alb),
                getResources().getString(R.string.title_artist),
                getResources().getString(R.string.title_folder),
                getResources().getString(R.string.title_setting),
        };
        MediaStoreQueries.saveTitles(titles);
        return titles;
    }


    /**
     * Reads the text typed into the feedback view and hands it to sendEmail with the configured
     * recipients. Any failure is printed, and the dialog is still dismissed.
     */
    private void sendFeedback(View dialogContent, DialogInterface dialog, int which) {
        try {
            CheckBox cbAttachLog = dialogContent.findViewById(R.id.attach_log);
            EditText etContent = dialogContent.findViewById(R.id.feedback_content);
            String mailSubject = getString(R.string.feedback_subject) + " SSMS ";
            String addresses = getString(R.string.feedback_mail);
            // The address resource may hold several recipients separated by semicolons; each
            // becomes one EXTRA_EMAIL entry.
            sendEmail(addresses.split(";"), mailSubject, getString(R.string.feedback_title), etContent.getText().toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dialog.dismiss();
    }

    private void openPlayStoreAndDismiss(DialogInterface dialog, int which) {
        openPlayStore(this);
        dialog.dismiss();
    }

    /**
     * Opens the store listing through a market: URI. When no installed app handles that scheme,
     * startActivity throws and a toast is shown instead.
     */
    private void openPlayStore(Context contextActivity) {
        try {
            Intent appstoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.musicpro"));
            appstoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contextActivity.startActivity(appstoreIntent);
        } catch (Exception e) {
            Toast.makeText(contextActivity, "Couldn't find PlayStore on this device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returning false lets DiscreteScrollView still handle the touch; the listener only records
     * that a user gesture began.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTabTouchListener() {
        tabScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    tabTouched = true;
                return false;
            }
        });
    }

    /**
     * Does nothing when the playback service is not running.
     */
    private void playPause() {
        if (app.isServiceRunning())
            app.getService().togglePlayback();
    }

    /**
     * A count of 0 shows the select-tracks prompt and tells the bottom bar nothing is selected;
     * for 3 it shows "3" and enables the bottom bar's actions.
     */
    private void updateSelectedCount(int countSelected) {
        if (countSelected == 0) {
            titleEdit.setText(R.string.select_tracks);
            bottomFragment.setNothingSelected(true);
        } else {
            bottomFragment.setNothingSelected(false);
            titleEdit.setText(String.valueOf(countSelected));
        }
    }

    /**
     * Loads and blurs the current song's album art off the main thread, then cross-fades it in.
     * The song comes from the running service or, when it is stopped, from the saved queue.
     * Nothing happens if the song id matches lastSongId.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadBackground() {
        if (app.isServiceRunning()) {
            currentSong = app.getService().getCurrentSong();
            // A null song or the same id as last time skips the load, so repeated now-playing
            // broadcasts for one song do not redo the blur.
            if (currentSong != null && lastSongId != currentSong.id) {
                lastSongId = currentSong.id;
                new AsyncTask<Void, Void, Bitmap>() {
                    // Blur parameters passed to BitmapBlur.blur; the second task uses the same
                    // values so both paths give matching backgrounds.
                    int radius = 3;

                    float scale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        // currentSong is a field read from this worker thread; a later
                        // loadBackground call can replace it before this line runs.
                        Uri path = MusicUtils.getAlbumArtUri(currentSong.albumId);

                        try {

                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), path);
                            return BitmapBlur.blur(bitmap, scale, radius);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // A null result means the art could not be read or blurred, and the
                        // current background stays.
                        if (bitmap != null) {
                            bgBitmap = bitmap;
                            switchBackground();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            try {
                new AsyncTask<Void, Void, Bitmap>() {
                    int index;

                    int radius = 3;
                    float scale = 0.04f;

                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        Bitmap blurred = null;
                        try {
                            // With the service stopped, the song comes from the persisted queue at
                            // the saved position, 0 by default. An empty queue or an out-of-range
                            // index throws inside the try, and the task returns null.
                            playlist = app.getDatabaseHelper().getQueue();
                            index = Preferences.getInstance().getInt(Preferences.PrefKey.CURRENT_SONG_POSITION, 0);

                            // Unlike the first path, this id check and update run on the worker
                            // thread.
                            if (lastSongId != playlist.get(index).id) {
                                lastSongId = playlist.get(index).id;
                                Uri path = MusicUtils.getAlbumArtUri(playlist.get(index).albumId);
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), path);
                                blurred = BitmapBlur.blur(bitmap, scale, radius);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return blurred;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (bitmap != null) {
                            bgBitmap = bitmap;
                            switchBackground();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shared by the receiver, onBackPressed and the menu: it locks paging, dims the tab strip to
     * 30% and shows the title with the select-all radio while editing, and it restores all of this
     * when leaving.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (editMode) {
            mainPager.setPagingEnabled(false);
            // Entering edit mode always starts with select-all unchecked, matching a fresh
            // selection.
            radioTitle.setChecked(false);
            titleEditContainer.setVisibility(View.VISIBLE);
            titleContainer.setVisibility(View.INVISIBLE);
            tabScroll.setAlpha(0.3F);
            disableTabView.setVisibility(View.VISIBLE);
        } else {
            mainPager.setPagingEnabled(true);
            titleEditContainer.setVisibility(View.INVISIBLE);
            titleContainer.setVisibility(View.VISIBLE);
            tabScroll.setAlpha(1F);
            disableTabView.setVisibility(View.INVISIBLE);
        }
        // The bottom fragment gets the current page title with the mode change, so it can adjust
        // its actions to the page being edited.
        String titleString = String.valueOf(mainPager.getAdapter().getPageTitle(mainPager.getCurrentItem()));
        bottomFragment.onEditModeChanged(editMode, titleString);
    }

    @Override
    public void onScrollStart(TabAdapter.ViewHolder currentItemHolder, int adapterPosition) {

    }

    @Override
    public void onScroll(float scrollPosition, int currentPosition, int newPosition, TabAdapter.ViewHolder currentItemHolder, TabAdapter.ViewHolder nextItemHolder) {

    }

    @Override
    public void onScrollEnd(TabAdapter.ViewHolder currentItemHolder, int adapterPosition) {
        // Only a tab change started by the user switches the page; otherwise snap back to the current page
        if (tabTouched) {
            tabTouched = false;
            mainPager.setCurrentItem(adapterPosition, true);
        } else {
            // Without this, a fling or programmatic scroll could leave the strip on a different
            // tab than the page shown.
            tabScroll.smoothScrollToPosition(currentPage);
        }
    }

    @Override
    public void onCurrentItemChanged(TabAdapter.ViewHolder currentItemHolder, int adapterPosition) {

    }

    /**
     * showRateDialog and showExitRateDialog differ only in cancelability: the one shown on back
     * press cannot be dismissed by touching outside or pressing back.
     */
    public void showRateDialog() {
        try {
            RateDialog.Builder builder = new RateDialog.Builder(this);
            builder.setStars(4.0F);
            builder.setListener(new DialogCallback());
            builder.setCancelable(true);
            builder.create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showExitRateDialog() {
        try {
            RateDialog.Builder builder = new RateDialog.Builder(this);
            builder.setStars(4.0F);
            builder.setListener(new DialogCallback());
            builder.setCancelable(false);
            builder.create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hands the mail to whatever app the user picks in the chooser; title is used only as the
     * chooser heading.
     */
    public void sendEmail(String[] addresses, String subject, String title, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/email");
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, title));
    }

    // Alternates between fading the upper background layer in and out
    public void switchBackground() {
        // bgToggle starts true, so the first call posts showBgRunnable. It puts the new bitmap on
        // bgSub and fades it in. The next call posts hideBgRunnable, which puts the new
        // bitmap on bgMain and fades bgSub out. The layer becoming visible always gets the latest
        // bgBitmap, because both runnables read the field when they run.
        if (bgToggle) {
            bgToggle = false;
            // Removing any pending copy first means a burst of calls never queues the same
            // runnable twice.
            handler.removeCallbacks(showBgRunnable);
            handler.post(showBgRunnable);
        } else {
            bgToggle = true;
            handler.removeCallbacks(hideBgRunnable);
            handler.post(hideBgRunnable);
        }
    }

    /**
     * The positive button passes the feedback view itself to sendFeedback, which reads the typed
     * text from it.
     */
    public void showFeedbackDialog() {
        try {
            FeedbackView feedbackView = new FeedbackView(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_feedback);
            builder.setTitle(R.string.feedback_subject);
            builder.setView(feedbackView);
            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> sendFeedback(feedbackView, dialog, which));
            builder.create();
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            // The concatenation turns a null exception message into the text null, so Log.d always
            // receives a non-null message.
            Log.d("EXAMPLEDEV_EXCEPTION", ex.getMessage() + "");
        }
    }

    /**
     * Negative opens the store listing; positive clears SORRY_USER so onCreate will not show this
     * dialog again.
     */
    public void showRemoveAdsDialog() {
        try {
            View contentView = View.inflate(this, R.layout.sorry_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setNegativeButton(R.string.down_pro, (dialog, which) -> openPlayStoreAndDismiss(dialog, which));
            builder.setPositiveButton(R.string.close, (dialog, which) -> {
                Preferences.getInstance().putBoolean(Preferences.PrefKey.SORRY_USER, false);
                dialog.dismiss();
            });
            builder.setView(contentView);
            builder.create();
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Delegates intent handling to the ad helper.
     */
    public void handleIntent(Intent intent) {
        adsHelper.handleIntent(intent);
    }

    /**
     * Called by fragments through FragmentHost to make the bottom bar redraw.
     */
    @Override
    public void refresh() {
        bottomFragment.refreshUi();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode and tells the list fragments to drop their selection,
        // without leaving the activity.
        if (editMode) {
            setEditMode(false);
            Intent intent = new Intent();
            intent.setAction("ACTION_STOP_EDITMODE");
            sendBroadcast(intent);
        } else {
            // Every second back press shows the rating dialog instead of leaving
            if (!PrefsHelper.getString(this, "SHOW_NEVER").equalsIgnoreCase("true")) {
                // The counter is persisted, so the alternation continues across launches; a
                // negative stored value is clamped to 0 before the increment.
                int backPressCount = Math.max(0, PrefsHelper.getInt(this, "lunch_count"));
                backPressCount = backPressCount + 1;
                PrefsHelper.putInt(this, "lunch_count", backPressCount);
                if (backPressCount % 2 == 0) {
                    showExitRateDialog();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Menu item clicks and the two toolbar buttons, search and menu, all arrive here. Any
            // exception is logged and swallowed.
            switch (v.getId()) {
                // The menu is dismissed before dispatching. Each listed fragment enters its edit
                // (selection) mode; any other page does nothing.
                case R.id.menu_edit:
                    menuDialog.dismiss();
                    Fragment fragment = pagerAdapter.getFragmentByPosition(mainPager.getCurrentItem());
                    if (fragment instanceof PlaylistFragment) {
                        PlaylistFragment playlistFragment = (PlaylistFragment) fragment;
                        playlistFragment.enterEditMode();
                    } else if (fragment instanceof SongListFragment) {
                        SongListFragment songFragment = (SongListFragment) fragment;
                        songFragment.enterSelectionMode();
                    } else if (fragment instanceof AlbumFragment) {
                        AlbumFragment albumFragment = (AlbumFragment) fragment;
                        albumFragment.enterEditMode();
                    } else if (fragment instanceof ArtistFragment) {
                        ArtistFragment artistFragment = (ArtistFragment) fragment;
                        artistFragment.enterEditMode();
                    } else if (fragment instanceof GenreFragment) {
                        GenreFragment genreFragment = (GenreFragment) fragment;
                        genreFragment.enterEditMode();
                    } else if (fragment instanceof FavoriteFragment) {
                        FavoriteFragment favoriteFragment = (FavoriteFragment) fragment;
                        favoriteFragment.enterEditMode();
                    }
                    break;
                case R.id.menu_eq:
                    menuDialog.dismiss();
                    Intent intent = new Intent(this, EqualizerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case R.id.menu_feedback:
                    menuDialog.dismiss();
                    showFeedbackDialog();
                    break;
                case R.id.menu_main:
                    showMenuDialog();
                    break;
                case R.id.menu_policy:
                    menuDialog.dismiss();
                    try {
                        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy"));
                        openUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(openUrlIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.menu_rate:
                    menuDialog.dismiss();
                    showRateDialog();
                    break;
                case R.id.menu_remove_ads:
                    menuDialog.dismiss();
                    showRemoveAdsDialog();
                    break;
                case R.id.menu_setting:
                    // Looks for a page titled exactly SETTING and falls back to index 7 when none
                    // matches.
                    int settingPage = 7;
                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                        if (pagerAdapter.getPageTitle(i).equals("SETTING")) {
                            settingPage = i;
                            break;
                        }
                    }
                    mainPager.setCurrentItem(settingPage);
                    menuDialog.dismiss();
                    break;
                case R.id.search_btn:
                    // Search opens through the ad helper rather than startActivity.
                    adsHelper.openActivity(SearchActivity.class);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("EXAMPLEDEV_EXCEPTION", ex.getMessage() + "");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout draw under the system bars; the ads view margin below is raised by the
        // navigation bar height to stay above it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                | View.SYSTEM_UI_FLAG_IMMERSIVE);

        setContentView(R.layout.main_ssms_ac);
        searchButton = findViewById(R.id.search_btn);
        searchButton.setOnClickListener(this);
        menuButton = findViewById(R.id.menu_main);
        menuButton.setOnClickListener(this);

        titleContainer = findViewById(R.id.title_container);
        titleEditContainer = findViewById(R.id.title_container_edit);
        titleEdit = findViewById(R.id.title_edit);
        radioTitle = findViewById(R.id.radio_title);

        // Needs titleEditContainer and radioTitle, so it must follow the findViewById calls above.
        setupSelectAll();

        disableTabView = findViewById(R.id.disable_tab_view);

        app = (Common) getApplicationContext();
        // The edge comes back at launch when it was left on.
        if (PrefsHelper.getString(this, "SERVICE_ON").equalsIgnoreCase("true")) ImageUtils.startMainService(this);

        // Created before any background load, since switchBackground posts to it.
        handler = new Handler();
        String[] tabTitles = getTabTitles();

        tabScroll = findViewById(R.id.main_tab_trip);
        bgMain = findViewById(R.id.bg_main);
        bgSub = findViewById(R.id.bg_sub);
        // Makes the first switchBackground call fade bgSub in.
        bgToggle = true;

        tabScroll.setAdapter(new TabAdapter(tabTitles, this, new TabSelectionListener()));

        // Tab strip and pager both start on LAST_PAGE_USED, default 1, so the selected tab and the
        // page shown match at launch.
        tabScroll.scrollToPosition(Preferences.getInstance().getInt(Preferences.PrefKey.LAST_PAGE_USED, 1));

        tabScroll.setSlideOnFling(true);
        // Tab strip tuning: a fling of at least 900 slides to a new tab, items snap in 100 ms, and
        // 8 off-screen items stay laid out.
        tabScroll.setSlideOnFlingThreshold(900);
        tabScroll.setItemTransitionTimeMillis(100);
        tabScroll.setFadingEdgeLength(70);
        tabScroll.setHorizontalFadingEdgeEnabled(true);
        tabScroll.setOverScrollEnabled(false);
        tabScroll.addOnItemChangedListener(this);
        tabScroll.addScrollStateChangeListener(this);
        tabScroll.setOffscreenItems(8);


        // Tabs grow to 1.25x at the center and shrink to 0.65x toward the edges.
        ScaleTransformer.Builder transformerBuilder = new ScaleTransformer.Builder();
        transformerBuilder.setMaxScale(1.25f);
        transformerBuilder.setMinScale(.65f);
        tabScroll.setItemTransformer(transformerBuilder.build());
        setupTabTouchListener();

        int navBarHeight = ImageUtils.getNavigationBarHeight(this);

        LinearLayout adsLayout = findViewById(R.id.ads_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adsLayout.getLayoutParams();
        params.bottomMargin += navBarHeight;
        adsLayout.setLayoutParams(params);

        mainPager = findViewById(R.id.main_all_viewpager);
        pagerAdapter = new LauncherPagerAdapter(getSupportFragmentManager(), tabTitles, this);
        mainPager.setAdapter(pagerAdapter);
        // Keeps up to six pages on each side of the current one alive, so switching tabs does not
        // rebuild their fragments.
        mainPager.setOffscreenPageLimit(6);
        mainPager.setCurrentItem(Preferences.getInstance().getInt(Preferences.PrefKey.LAST_PAGE_USED, 1));
        currentPage = mainPager.getCurrentItem();

        mainPager.addOnPageChangeListener(new PageChangeListener());
        // Found by tag, so the layout must contain a fragment tagged bottom_fragment; the
        // receiver, edit mode and onResume all call it.
        bottomFragment = (MainBottomFragment) getSupportFragmentManager().findFragmentByTag("bottom_fragment");

        // SORRY_USER defaults to true and is cleared before the dialog opens, so it appears only
        // on the first launch.
        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.SORRY_USER, true)) {
            Preferences.getInstance().putBoolean(Preferences.PrefKey.SORRY_USER, false);
            showRemoveAdsDialog();
        }

        adsHelper.init(this);

        // Opens the library scan screen only when launch permissions are held and the query layer
        // asks for a scan.
        if (RingdroidPermissions.hasLaunchPermissions(this) && MediaStoreQueries.shouldScanOnLaunch()) {
            startActivity(new Intent(this, ScanMusicLibrary.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted: the pages load again, and onCreate starts the first-launch scan.
        if (RingdroidPermissions.hasPermissions(this, false)) recreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saved here and read back in onCreate and onResume, so the app reopens on the page last
        // viewed.
        Preferences.getInstance().putInt(Preferences.PrefKey.LAST_PAGE_USED, mainPager.getCurrentItem());
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adsHelper.resume(this);

        // Restoring the page on every resume matches onPause's save; in-session page changes are
        // unaffected because the two values are equal.
        mainPager.setCurrentItem(Preferences.getInstance().getInt(Preferences.PrefKey.LAST_PAGE_USED, 1));
        bottomFragment.refreshUi();
        // The first resume loads at once. Later resumes wait 500 ms, giving the playback service
        // time to report the current song.
        if (!resumed) {
            resumed = true;
            loadBackground();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadBackground();
                }
            }, 500);
        }
    }

    @Override
    public void onStart() {
        // Registration is paired with onStop, so the receiver is active only while the activity is
        // started.
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        filter.addAction("ACTION_CLICK_ON_EDIT_MODE");
        filter.addAction("ACTION_STOP_EDITMODE");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    class DialogCallback implements RateDialog.Builder.Callback {
    }

    /**
     * Keeps the tab strip in step when the page changes by swiping, and records the page for the
     * snap-back in onScrollEnd.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            tabScroll.smoothScrollToPosition(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Callbacks from TabAdapter: a tab tap switches the page with a smooth scroll, and a touch on
     * a tab marks the next scroll end as user-driven.
     */
    class TabSelectionListener implements TabAdapter.Listener {
        @Override
        public void onTabSelected(int position) {
            mainPager.setCurrentItem(position, true);
        }

        @Override
        public void onTabTouched() {
            tabTouched = true;
        }
    }
}
