/*
 * Drives the main launcher activity under Robolectric on a 400x700dp screen with native graphics.
 * The tests cover page navigation, the menu dialog and its items, edit-selection mode, the mini
 * player, the album-art backgrounds, the permission request and the first-launch library scan.
 * setUp resets the static instance fields of Preferences and PlaylistManager, makes paused
 * AsyncTasks run inline and installs the app. Each test then calls start, which rebuilds the
 * shared controller, activity and pager fields. settle advances the main looper by 100 ms, and
 * started drains the app's queue of started intents until one matches, so each intent can be
 * claimed only once.
 */
package com.welvirel.tl.ss.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.music.album.AlbumFragment;
import com.welvirel.tl.ss.main.favorite.FavoriteFragment;
import com.welvirel.tl.ss.main.scanMusic.ScanMusicLibrary;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.FeedbackView;
import com.welvirel.tl.ss.music.DialogWelvirel.RateDialog;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.adapter.ArtistFragment;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.edge.setting.EdgeSettingFragment;
import com.welvirel.tl.ss.music.folder.FolderFragment;
import com.welvirel.tl.ss.music.launcherActivity.LauncherPagerAdapter;
import com.welvirel.tl.ss.music.nowPlaying.NotScrollViewPager;
import com.welvirel.tl.ss.music.nowPlaying.NowPlayingActivity;
import com.welvirel.tl.ss.music.playList.PlaylistFragment;
import com.welvirel.tl.ss.music.query.MediaStoreQueries;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.songlist.SongListFragment;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SSmusicActivityTest {
    /**
     * Fragment classes expected at each pager position, in tab order. Index 2 is the tracks page
     * used by the edit tests and 6 is the settings page.
     */
    private static final Class<?>[] PAGES = {FavoriteFragment.class, PlaylistFragment.class, SongListFragment.class,
            AlbumFragment.class, ArtistFragment.class, FolderFragment.class, EdgeSettingFragment.class};
    private Common app;
    /**
     * Replaced on every start call, after the previous activity has been paused and stopped.
     */
    private ActivityController<SSmusicActivity> controller;
    private SSmusicActivity activity;
    private NotScrollViewPager pager;

    @Before
    public void setUp() {
        // Nulled so that state held in these static instances by an earlier test does not carry
        // into this one.
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaylistManager.class, "instance", null);
        // AsyncTask work now runs on the calling thread, so background loads finish before the
        // next settle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Kept for its package name, database helper, shadow permissions and queue of started
        // intents.
        app = (Common) Host.install();
    }

    @Test
    public void pagesOpenByTabAndSwipeAndTheLastOneReopens() {
        start();
        // A fresh launch opens on position 1, the playlist page.
        assertEquals(1, pager.getCurrentItem());
        RecyclerView tabs = activity.findViewById(R.id.main_tab_trip);
        for (int i = 0; i < PAGES.length; i++) {
            // Each tab's view holder is clicked in turn. This needs all seven tabs bound in the
            // strip, because findViewHolderForAdapterPosition returns null for a position that is
            // not laid out.
            tabs.findViewHolderForAdapterPosition(i).itemView.performClick();
            settle();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(PAGES[i].isInstance(page()));
        }
        // The loop leaves the pager on 6. A rightward drag of 300 px shows the previous page, 5,
        // and a leftward drag then returns to 6.
        swipe(300);
        assertEquals(5, pager.getCurrentItem());
        swipe(-300);
        assertEquals(6, pager.getCurrentItem());
        // Leaving on page 5 and relaunching checks that the last shown page comes back rather than
        // the default 1.
        swipe(300);
        start();
        assertEquals(5, pager.getCurrentItem());
        // the tab strip, moved without a touch, settles back on the reopened page
        DiscreteScrollView strip = activity.findViewById(R.id.main_tab_trip);
        strip.smoothScrollBy(-strip.getWidth(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(5, strip.getCurrentItem());
    }

    @Test
    public void menuEditSelectsOnTheTracksPageAndBackLeaves() {
        start();
        // On the folder page the edit item is hidden. On the settings page both the edit and the
        // settings items are hidden.
        pager.setCurrentItem(5);
        menu();
        assertEquals(View.GONE, menuItem(R.id.menu_edit).getVisibility());
        pager.setCurrentItem(6);
        menu();
        assertEquals(View.GONE, menuItem(R.id.menu_edit).getVisibility());
        assertEquals(View.GONE, menuItem(R.id.menu_setting).getVisibility());

        pager.setCurrentItem(2);
        menu();
        // Entering edit mode on the tracks page swaps the title bar for the edit bar and hides the
        // mini player.
        menuItem(R.id.menu_edit).performClick();
        settle();
        assertTrue(activity.findViewById(R.id.title_container_edit).isShown());
        assertFalse(activity.findViewById(R.id.bottom_player).isShown());
        // With nothing selected, every action button is shown but disabled, and the remove button
        // is not shown on this page.
        for (int id : new int[]{R.id.bot_play, R.id.bot_add, R.id.bot_share, R.id.bot_delete, R.id.bot_edit_tag}) {
            assertTrue(activity.findViewById(id).isShown());
            assertFalse(activity.findViewById(id).isEnabled());
        }
        assertFalse(activity.findViewById(R.id.bot_remove).isShown());
        // A swipe during edit mode leaves the pager on 2, so the page cannot change while
        // selecting.
        swipe(300);
        assertEquals(2, pager.getCurrentItem());

        // Back ends edit mode and keeps the activity open.
        activity.onBackPressed();
        settle();
        assertFalse(activity.findViewById(R.id.title_container_edit).isShown());
        assertTrue(activity.findViewById(R.id.bottom_player).isShown());
    }

    @Test
    public void editTitleShowsTheCountAndATapSelectsAll() {
        start();
        pager.setCurrentItem(2);
        settle();
        menu();
        menuItem(R.id.menu_edit).performClick();
        settle();
        TextView title = activity.findViewById(R.id.title_edit);
        // The edit title shows the select-tracks prompt until something is selected, and the count
        // after that.
        assertEquals(activity.getString(R.string.select_tracks), title.getText().toString());
        // row climbs from the matching text up to the RecyclerView item, so the click lands on the
        // whole row.
        row(page().getView(), "Night Drive").performClick();
        settle();
        assertEquals("1", title.getText().toString());
        assertTrue(activity.findViewById(R.id.bot_play).isEnabled());
        // Tapping the edit title selects every song. Six is the number of songs listed on this
        // page.
        activity.findViewById(R.id.title_container_edit).performClick();
        settle();
        assertEquals("6", title.getText().toString());
        // only the page in edit mode selected all, so only it shares
        View share = activity.findViewById(R.id.bot_share);
        // The share button is pressed with raw down and up touch events through
        // dispatchTouchEvent, not with performClick.
        share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
        Intent chooser = started(Intent.ACTION_CHOOSER);
        // The chooser wraps a single send intent whose stream list holds all six selected songs.
        assertEquals(6, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // started has already consumed the first chooser, so this call passes only if no second
        // chooser was queued.
        assertThrows(AssertionError.class, () -> started(Intent.ACTION_CHOOSER));
    }

    @Test
    public void menuSettingsJumpsToTheSettingsPage() {
        start();
        menu();
        menuItem(R.id.menu_setting).performClick();
        settle();
        assertEquals(6, pager.getCurrentItem());
    }

    @Test
    public void feedbackComposesAnEmail() {
        start();
        menu();
        menuItem(R.id.menu_feedback).performClick();
        settle();
        // The feedback item opens an AlertDialog with a text field, and its positive button sends
        // the typed text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.feedback_content)).setText("Love it");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The send intent is wrapped in a chooser, so it is read back from the chooser's
        // EXTRA_INTENT.
        Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Love it", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("feedback@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void rateAndRemoveAdsOpenTheStore() {
        start();
        menu();
        menuItem(R.id.menu_rate).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("market://details?id=" + app.getPackageName(), started(Intent.ACTION_VIEW).getDataString());
        menu();
        menuItem(R.id.menu_remove_ads).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("market://details?id=com.example.musicpro", started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void miniPlayerShowsTheSongAndToggles() {
        // play runs before start, so the mini player already has a song when the activity is
        // built.
        MusicService service = play();
        start();
        // The first song of the queried list is the one shown.
        assertEquals("Morning Light", ((TextView) activity.findViewById(R.id.bottom_title)).getText().toString());
        // The same button pauses and then resumes the service.
        activity.findViewById(R.id.bottom_play).performClick();
        settle();
        assertFalse(service.isPlaying());
        activity.findViewById(R.id.bottom_play).performClick();
        settle();
        assertTrue(service.isPlaying());
        // Next moves to the following song in the list.
        activity.findViewById(R.id.bottom_next).performClick();
        settle();
        assertEquals("Neon Rain", ((TextView) activity.findViewById(R.id.bottom_title)).getText().toString());
        // Tapping the mini player outside its buttons opens the now-playing screen.
        activity.findViewById(R.id.bottom_player).performClick();
        assertNotNull(started(NowPlayingActivity.class.getName()));
    }

    @Test
    public void backgroundFollowsTheSongsAlbumArt() {
        MusicService service = play();
        start();
        // Only the centre pixel of each background bitmap is compared. The first song's colour is
        // checked on bg_sub, and after playNext the second song's colour is checked on bg_main.
        assertEquals(0xffe07a5f, centre(R.id.bg_sub));
        service.playNext();
        settle();
        assertEquals(0xff3d405b, centre(R.id.bg_main));
    }

    @Test
    public void launchAsksForTheAudioPermissionAndScansOnceGranted() {
        // With the audio permission denied, launch asks for the audio and notification permissions
        // together and does not start the scan.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertThrows(AssertionError.class, () -> started(ScanMusicLibrary.class.getName()));
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Both results are 0, which is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        settle();
        // started throws if the scan was never started, so the call alone is the assertion.
        started(ScanMusicLibrary.class.getName());
    }

    @Test
    public void firstLaunchScansTheArtistsALaterOneDoesNot() {
        start();
        // A first launch starts the scan screen, and the test builds it from that same intent so
        // that the scan runs.
        Intent scan = started(ScanMusicLibrary.class.getName());
        ScanMusicLibrary scanner = Robolectric.buildActivity(ScanMusicLibrary.class, scan).setup().get();
        settle();
        // The scan writes 2 artists and 3 genres into the app's database.
        assertEquals(2, DatabaseUtils.queryNumEntries(app.getDatabaseHelper().getReadableDatabase(), "ArtistTable"));
        assertEquals(3, DatabaseUtils.queryNumEntries(app.getDatabaseHelper().getReadableDatabase(), "GenresTable"));
        // The done button returns to the main activity.
        scanner.findViewById(R.id.scan_done).performClick();
        assertNotNull(started(SSmusicActivity.class.getName()));
        // A second launch must start no scan. Every queued intent is drained, and none may name
        // the scan activity.
        start();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertFalse(ScanMusicLibrary.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void settingsRowsOpenWhatTheirHandlersOpen() {
        start();
        pager.setCurrentItem(6);
        settle();
        View settings = page().getView();
        settings.findViewById(R.id.policy_layout).performClick();
        // Each row is checked right after its click, because started discards every intent it
        // passes over on the way to a match.
        assertEquals("https://policy.example/privacy", started(Intent.ACTION_VIEW).getDataString());
        settings.findViewById(R.id.share_layout).performClick();
        assertTrue(started(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getPackageName()));
        settings.findViewById(R.id.problem_layout).performClick();
        // The problem row shows a dialog whose text includes this phrase.
        assertTrue(dialogShows("Songs are missing"));
        settings.findViewById(R.id.feedback_layout).performClick();
        // dialogView searches the dialog's decor view for an instance of FeedbackView.
        assertNotNull(dialogView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), FeedbackView.class));
        settings.findViewById(R.id.rate_layout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateDialog);
        settings.findViewById(R.id.ads_layout).performClick();
        assertTrue(dialogShows("The Pro version has no ads"));
    }

    private MusicService play() {
        // The service is created directly by Robolectric. playSongs receives the whole list
        // returned by the SONGS query with an empty argument, and the settle lets playback updates
        // post.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        service.playSongs(MediaStoreQueries.querySongs("SONGS", ""));
        settle();
        return service;
    }

    // as the user leaving the screen, if one is open, and launching the app
    private void start() {
        if (controller != null) controller.pause().stop();
        // setup runs create, start, postCreate, resume and visible, so the activity is fully shown
        // before its views are looked up.
        controller = Robolectric.buildActivity(SSmusicActivity.class).setup();
        activity = controller.get();
        pager = activity.findViewById(R.id.main_all_viewpager);
        settle();
    }

    private androidx.fragment.app.Fragment page() {
        // The fragment is fetched from the adapter by position, because the pager itself gives
        // only an index.
        return ((LauncherPagerAdapter) pager.getAdapter()).getFragmentByPosition(pager.getCurrentItem());
    }

    private void menu() {
        settle();
        // The main menu button opens a dialog, and menuItem looks up its items in whichever dialog
        // was shown last.
        activity.findViewById(R.id.menu_main).performClick();
    }

    private static View menuItem(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private int centre(int id) {
        // The view must hold a BitmapDrawable, otherwise the cast throws ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private void swipe(int dx) {
        // no frames are drawn here, so the pager's page animation is run by hand
        for (int i = 0; i < 50; i++) {
            pager.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        long t = SystemClock.uptimeMillis();
        // The drag starts at the pager's centre and keeps y fixed.
        float y = pager.getHeight() / 2f, x = pager.getWidth() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dx/10, 10 ms apart. With dx = 300 the touch goes to x + 30, x + 60 and so
        // on up to x + 300. A positive dx drags right and shows the previous page.
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y, 0));
        }
        // The up event lands at the final x, 110 ms after the down event.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent started(String name) {
        Intent intent;
        // Intents are popped one at a time and the ones that do not match are thrown away, so a
        // later call cannot find an intent skipped here.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Matches either the action or the explicit component's class name. && binds tighter
            // than ||, so the component is checked for null before it is used.
            if (name.equals(intent.getAction()) || intent.getComponent() != null && name.equals(intent.getComponent().getClassName())) return intent;
        }
        throw new AssertionError(name + " was not started");
    }

    private static boolean dialogShows(String text) {
        // Lets a dialog posted by the click appear before it is searched.
        settle();
        return dialogView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null;
    }

    // the view of the given class, or the TextView holding the given text
    private static View dialogView(View view, Object what) {
        // A Class argument matches by instance. Any other argument is cast to String and matched
        // as a substring of a TextView's text. The search is depth-first and returns the first
        // match in child order.
        if (what instanceof Class ? ((Class<?>) what).isInstance(view)
                : view instanceof TextView && ((TextView) view).getText().toString().contains((String) what)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = dialogView(((ViewGroup) view).getChildAt(i), what);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View row(View view, String text) {
        View found = dialogView(view, text);
        while (!(found.getParent() instanceof RecyclerView)) found = (View) found.getParent();
        return found;
    }

    private static void settle() {
        // 100 ms of simulated time runs every main-looper task due in that window, including posts
        // delayed by less than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
