/*
 * Runs the edge overlay as a started service that stays alive only while it has work: added
 * windows, a pending sleep timer or a shown notification. Each start command may add the windows
 * and post the notification, then handles one action, and always ends with stopIfIdle. The
 * receiver and refresh keep the panel and the notification in step with playback. They read the
 * song name, favourite state and album id from PrefsHelper. onDestroy removes the windows and
 * clears the statics, so the next SERVICE_ON start adds fresh ones.
 */
package com.welvirel.tl.ss.music.edge.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvirel.music.edge.model.BitmapBlur;
import com.welvirel.tl.ss.main.SSmusicActivity;
import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.DialogWelvirel.SetTimePauseDialog;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.edge.provider.PrefsHelper;
import com.welvirel.tl.ss.music.image.ImageUtils;
import com.welvirel.tl.ss.music.query.MusicUtils;
import com.welvirel.tl.ss.music.query.Preferences;
import com.welvirel.tl.ss.music.services.MusicService;
import com.welvirel.tl.ss.music.system.OverlayPermission;

/**
 * The edge overlay: a handle window at the screen side and the expanded panel window
 * (MusicMainView in a ServiceViewPager), the sleep timer and the notification controls.
 * Started, never bound; the settings screens reach it through the statics.
 */
public class MainService extends Service {
    /**
     * These statics are shared with the settings screens and set by addWindows. edgeRootView,
     * edgeViews and edgeLayoutParams are reset to null in onDestroy.
     */
    public static WindowManager windowManager;
    public static WindowManager.LayoutParams edgeLayoutParams;
    /**
     * Null means the windows have not been added; onStartCommand and stopIfIdle both test it.
     */
    public static View edgeRootView;
    public static EdgeViews edgeViews;
    public static View edgeHandle;
    public static View expandedLayout;
    public static View expandedBackground;
    /**
     * Seconds left on the sleep timer; 0 or less means no timer is running.
     */
    public static int remainingPauseSeconds;

    public static class EdgeViews {
        public View primaryBar, secondaryBar, widthPreview;
    }

    private static final int NOTIFICATION_ID = 2;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MusicMainView musicMainView;
    private boolean notificationShown;
    /**
     * The album art URI loaded last, so that refresh blurs a new image only when the art changes.
     */
    private String lastArt;

    /**
     * Fires once a second. It counts down, shows the remaining time in the open dialog and pauses
     * playback at zero. Example: a value of 3 gives ticks at 1, 2 and 3 seconds, and the third
     * tick pauses.
     */
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            remainingPauseSeconds--;
            if (SetTimePauseDialog.timerText != null)
                SetTimePauseDialog.timerText.setText(MusicUtils.formatDuration(MainService.this, remainingPauseSeconds));
            if (remainingPauseSeconds > 0) {
                handler.postDelayed(this, 1000);
                return;
            }
            Common app = (Common) getApplication();
            // It pauses only when the playback service is running.
            if (app.isServiceRunning()) app.getService().pause();
            // The timer is now 0, so the service ends if no windows or notification remain.
            stopIfIdle();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The NOTI_SERVICE broadcast hides the notification and may end the service.
            if ("NOTI_SERVICE".equals(intent.getAction())) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
                notificationShown = false;
                stopIfIdle();
            } else if ("UPDATE_PLAYLIST".equals(intent.getAction())) {
                if (musicMainView != null) musicMainView.reloadLists();
            } else {
                // Any other registered action, which here is the now-playing update, refreshes the
                // panel and the notification.
                refresh();
            }
        }
    };

    public static Point getScreenSize(Context context) {
        return ImageUtils.getRealScreenSize(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(MusicService.UPDATE_NOW_PLAYING_UI);
        filter.addAction("NOTI_SERVICE");
        filter.addAction("UPDATE_PLAYLIST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 this flag marks the receiver as not exported, so other apps cannot
            // send to it.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a command with no action.
        String action = intent == null ? null : intent.getAction();
        // Windows are added once per service life. Without overlay permission, the setting is
        // switched off and a broadcast tells this app's settings UI to update.
        if (PrefsHelper.getString(this, "SERVICE_ON").equalsIgnoreCase("true") && edgeRootView == null) {
            if (OverlayPermission.canDrawOverlays(this)) {
                addWindows();
            } else {
                PrefsHelper.putString(this, "SERVICE_ON", "false");
                sendBroadcast(new Intent("ACTION_UPDATE_SETTING_UI").setPackage(getPackageName()));
            }
        }
        if (PrefsHelper.getString(this, "NOTI_SERVICE").equalsIgnoreCase("true")) showNotification();
        if ("SET_TIME_PAUSE".equals(action)) {
            handler.removeCallbacks(timerTick);
            // Each command replaces any running timer. A negative or missing value becomes 0,
            // which only cancels the timer.
            remainingPauseSeconds = Math.max(intent.getIntExtra("INTENT_SET_TIME", 0), 0);
            if (remainingPauseSeconds > 0) handler.postDelayed(timerTick, 1000);
        } else if (("ACTION_LEFT".equals(action) || "ACTION_RIGHT".equals(action)) && edgeRootView != null) {
            // Moves the existing handle window to the chosen side, position and size.
            applyEdgeSettings();
            windowManager.updateViewLayout(edgeRootView, edgeLayoutParams);
        } else if ("OPEN_ACTIVITY".equals(action)) {
            // Closes the open panel so it does not cover the activity.
            if (expandedLayout != null && expandedLayout.getVisibility() == View.VISIBLE) musicMainView.collapseToMain();
            // NEW_TASK is needed to start an activity from a service context.
            startActivity(new Intent(this, SSmusicActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if ("UPDATE_FAVORITE_UI".equals(action)) {
            boolean love = intent.getBooleanExtra("is_love", false);
            // Stored as text so that refresh reads it back along with the other SERVICE_ keys.
            PrefsHelper.putString(this, "SERVICE_ISFAVORITE", String.valueOf(love));
            if (musicMainView != null) musicMainView.setFavoriteIcon(love);
            sendBroadcast(new Intent("UPDATE_FAVORITE_UI").putExtra("is_love", love).setPackage(getPackageName()));
        } else if ("UPDATE_LIST_DATA".equals(action) && musicMainView != null) {
            musicMainView.reloadLists();
        }
        stopIfIdle();
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private int pref(String key, int def) {
        int value = PrefsHelper.getInt(this, key);
        // -1993 is PrefsHelper's marker for an unset int; it is replaced with the caller's
        // default.
        return value == -1993 ? def : value;
    }

    private View addBar(LinearLayout handle, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(ImageUtils.dpToPx(this, 4));
        shape.setColor(color);
        View bar = new View(handle.getContext());
        bar.setBackground(shape);
        // Zero width with weight 1 splits the handle equally between its bars.
        handle.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        return bar;
    }

    // The views are inflated with the Application: MusicMainView and ControlButtons cast their context to Common.
    private void addWindows() {
        Context app = getApplication();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        musicMainView = new MusicMainView(app, null);
        ServiceViewPager pager = new ServiceViewPager(app, musicMainView);
        // Swiping back to the empty page 0 closes an open panel.
        ServiceViewPager.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0 && expandedLayout.getVisibility() == View.VISIBLE) musicMainView.collapseToMain();
            }
        });
        expandedBackground = ServiceViewPager.backgroundView;
        FrameLayout expanded = new FrameLayout(app) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Other keys pass through. BACK is consumed on both down and up, and the panel
                // closes on up.
                if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
                if (event.getAction() == KeyEvent.ACTION_UP) musicMainView.collapseToMain();
                return true;
            }
        };
        expanded.addView(pager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Hidden until expand(), so at first only the handle window is visible.
        expanded.setVisibility(View.GONE);
        expandedLayout = expanded;

        edgeViews = new EdgeViews();
        LinearLayout handle = new LinearLayout(app);
        int color = pref("SET_EDGE_COLOR", getResources().getColor(R.color.pink));
        edgeViews.primaryBar = addBar(handle, color);
        edgeViews.secondaryBar = addBar(handle, color);
        edgeHandle = handle;
        edgeViews.widthPreview = new View(app);
        // Sits under the handle and is fully transparent; it is reached only through edgeViews.
        edgeViews.widthPreview.setBackgroundColor(0x55FFFFFF);
        edgeViews.widthPreview.setAlpha(0f);
        FrameLayout root = new FrameLayout(app);
        root.addView(edgeViews.widthPreview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(handle, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A tap anywhere on the handle window opens the panel.
        root.setOnClickListener(v -> expand());
        edgeRootView = root;

        // The size is 0×0 here; applyEdgeSettings sets the real size before the window is added.
        // NOT_FOCUSABLE lets key events reach the app below. The expanded window stays focusable,
        // so its BACK handling works.
        edgeLayoutParams = new WindowManager.LayoutParams(0, 0, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        WindowManager.LayoutParams expandedParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        // With SHOW_ON_LOCK set, both windows may appear over the lock screen.
        if (Preferences.getInstance().getBoolean(Preferences.PrefKey.SHOW_ON_LOCK, false)) {
            edgeLayoutParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            expandedParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        }
        // Must run before addView, which would otherwise add a zero-size handle. It also needs the
        // ServiceViewPager statics created above.
        applyEdgeSettings();
        windowManager.addView(edgeRootView, edgeLayoutParams);
        windowManager.addView(expandedLayout, expandedParams);
        // Fills the panel with the current song right away.
        refresh();
    }

    private void applyEdgeSettings() {
        boolean right = PrefsHelper.getString(this, "SET_EDGE_DIRECTION").equalsIgnoreCase("right");
        edgeLayoutParams.gravity = Gravity.TOP | (right ? Gravity.END : Gravity.START);
        edgeLayoutParams.x = 0;
        // Example: on a screen 2400 px tall with no saved position, y is 600.
        edgeLayoutParams.y = pref("SET_EDGE_POS", getScreenSize(this).y / 4);
        edgeLayoutParams.width = ImageUtils.dpToPx(this, pref("SET_EDGE_WIDTH", 14));
        edgeLayoutParams.height = ImageUtils.dpToPx(this, pref("SET_EDGE_HEIGHT", 100));
        // Parks the panel one screen width beyond the handle's side so expand() can slide it in
        // from there. For example, x = 1080 on a 1080-wide screen for the right edge.
        ServiceViewPager.containerLayout.setX(right ? getScreenSize(this).x : -getScreenSize(this).x);
    }

    // The reverse of MusicMainView.collapseToMain.
    private void expand() {
        expandedLayout.setAlpha(1f);
        expandedLayout.setVisibility(View.VISIBLE);
        expandedBackground.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the handle window in place but hides the bars while the panel is open.
        edgeHandle.setVisibility(View.INVISIBLE);
        // Jumps to the panel page without a scroll animation.
        ServiceViewPager.viewPager.setCurrentItem(1, false);
        ServiceViewPager.containerLayout.animate().x(0).setDuration(300);
        ServiceViewPager.backgroundView.animate().alpha(1f).setDuration(300);
        refresh();
    }

    private void refresh() {
        // Re-posts the notification so its title shows the current song.
        if (notificationShown) showNotification();
        if (musicMainView == null) return;
        Common app = (Common) getApplication();
        musicMainView.updateState(app.isServiceRunning() && app.getService().isPlaying(),
                PrefsHelper.getString(this, "SERVICE_SONG_NAME"),
                PrefsHelper.getString(this, "SERVICE_ISFAVORITE").equalsIgnoreCase("true"));
        musicMainView.updateProgressBar();
        String art = MusicUtils.getAlbumArtUri(PrefsHelper.getLong(this, "SERVICE_IMAGE_PATH")).toString();
        // The album art is the same as before, so the current background stays and the blur is
        // skipped.
        if (art.equals(lastArt)) return;
        lastArt = art;
        musicMainView.loadAlbumArt(art);
        // Loading and blurring run off the main thread and the result is posted back. The null
        // check drops the result if the service was destroyed in between.
        new Thread(() -> {
            Bitmap blurred = BitmapBlur.blur(ImageLoader.getInstance().loadImageSync(art), 0.1f, 10);
            handler.post(() -> {
                if (musicMainView != null) musicMainView.setBgPage2(blurred);
            });
        }).start();
    }

    private PendingIntent control(String action) {
        // Each button starts MusicService with its own action and uses the action's hash as the
        // request code.
        return PendingIntent.getService(this, action.hashCode(),
                new Intent(this, MusicService.class).setAction(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it unchanged, so this can run on every
            // call.
            manager.createNotificationChannel(new NotificationChannel("edge", "Edge", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "edge");
        } else {
            builder = new Notification.Builder(this);
        }
        // The notification is ongoing, so the user cannot swipe it away; tapping it opens the main
        // activity.
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(PrefsHelper.getString(this, "SERVICE_SONG_NAME"))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, SSmusicActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .addAction(android.R.drawable.ic_media_previous, "Previous", control(MusicService.ACTION_PREVIOUS))
                .addAction(android.R.drawable.ic_media_pause, "Play/Pause", control(MusicService.ACTION_PAUSE))
                .addAction(android.R.drawable.ic_media_next, "Next", control(MusicService.ACTION_NEXT));
        manager.notify(NOTIFICATION_ID, builder.build());
        notificationShown = true;
    }

    private void stopIfIdle() {
        // Ends the service only when none of the three reasons to stay remains.
        if (edgeRootView == null && remainingPauseSeconds <= 0 && !notificationShown) stopSelf();
    }

    @Override
    public void onDestroy() {
        // Drops the timer and any pending blur results before the panel is released.
        handler.removeCallbacksAndMessages(null);
        // Reset because the field is static and outlives this instance.
        remainingPauseSeconds = 0;
        unregisterReceiver(receiver);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        // The windows exist only if addWindows ran, which a non-null edgeRootView marks.
        if (edgeRootView != null) {
            musicMainView.stopProgressUpdates();
            windowManager.removeView(edgeRootView);
            windowManager.removeView(expandedLayout);
        }
        // Cleared so that the next start command adds fresh windows.
        edgeRootView = null;
        edgeViews = null;
        edgeLayoutParams = null;
        musicMainView = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started; binding is not supported.
        return null;
    }
}
