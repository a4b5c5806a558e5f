/*
 * Application object, created before any other component, so its onCreate runs first. It records
 * the static instance, sets up the shared image loader with defaults and builds the single
 * PlaybackController. The static getters rely on that order, since instance is null until then.
 * MusicService registers itself through setService, and playback counts as started only once that
 * service is set and reports prepared.
 */
package com.welvirel.tl.ss.music;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.welvirel.tl.ss.music.database.PlaylistManager;
import com.welvirel.tl.ss.music.playback.PlaybackController;
import com.welvirel.tl.ss.music.services.MusicService;

/**
 * The application. Holds the running MusicService (set by the service itself), the playback
 * controller and the database helper.
 */
public class Common extends Application {

    private static Common instance;

    private MusicService service;
    private PlaybackController playbackController;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        playbackController = new PlaybackController(this);
    }

    public static Common getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    // Grid pages split the screen width into this many columns.
    public static int getGridColumnCount() {
        return 3;
    }

    public MusicService getService() {
        return service;
    }

    public void setService(MusicService service) {
        this.service = service;
    }

    public boolean isServiceRunning() {
        return service != null;
    }

    public boolean isPlaybackStarted() {
        // Short-circuits, so isPrepared is never called on a null service.
        return isServiceRunning() && service.isPrepared();
    }

    public PlaylistManager getDatabaseHelper() {
        // Returns the process-wide PlaylistManager singleton, which is built on the first call.
        return PlaylistManager.getInstance(this);
    }

    public PlaybackController getPlaybackController() {
        return playbackController;
    }
}
