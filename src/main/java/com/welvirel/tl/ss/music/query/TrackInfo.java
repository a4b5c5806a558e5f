/*
 * Holds one track's id, title, artist, album, file path and album-art URI, plus a cover bitmap and
 * a color. populate() reads entry i either from a given song list or, when that list is null, from
 * the running service's queue. Only the queue branch loads the cover and derives the color from
 * it. The list branch leaves cover and color as they were.
 */
package com.welvirel.tl.ss.music.query;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.welvirel.tl.ss.music.Common;
import com.welvirel.tl.ss.music.R;
import com.welvirel.tl.ss.music.model.Song;

import java.util.ArrayList;

public class TrackInfo {
    private String title;
    private String artist;
    private String album;
    private String albumArtUri;
    private Bitmap cover;
    private long songId;
    private String path;
    /**
     * Dominant palette color of the cover, or colorPrimaryDark when no cover loaded; set only by
     * the queue branch of populate().
     */
    private int color;
    /**
     * Application object cast to Common, reassigned on every populate() call.
     */
    private Common app;

    public String getAlbum() {
        return album;
    }

    public Bitmap getCover() {
        return cover;
    }

    public String getAlbumArtUri() {
        return albumArtUri;
    }

    public String getArtist() {
        return artist;
    }

    public int getColor() {
        return color;
    }

    public String getPath() {
        return path;
    }

    public long getSongId() {
        return songId;
    }

    public String getTitle() {
        return title;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setCover(Bitmap cover) {
        this.cover = cover;
    }

    public void setAlbumArtUri(String albumArtUri) {
        this.albumArtUri = albumArtUri;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setColor(int color) {
        this.color = color;
    }

    // The year is not stored
    public void setYear(long year) { }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSongId(long songId) {
        this.songId = songId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * i must be a valid index into songs, or into the service queue when songs is null, or get()
     * throws. The application context must be a Common, or the cast fails. With songs null and no
     * running service, nothing is set.
     */
    public void populate(Context context, ArrayList<Song> songs, int i) {
        app = (Common) context.getApplicationContext();
        if (songs != null) {
            this.setSongId(songs.get(i).id);
            this.setTitle(songs.get(i).title);
            this.setAlbum(songs.get(i).album);
            this.setArtist(songs.get(i).artist);
            this.setYear(songs.get(i).year);
            this.setPath(songs.get(i).path);
            // The album-art URI string for the song's albumId. The service branch reads it back
            // through getAlbumArtUri() to load the cover.
            this.setAlbumArtUri(String.valueOf(MusicUtils.getAlbumArtUri(songs.get(i).albumId)));
        } else if (app.isServiceRunning() && app.getService() != null) {
            // Each field fetches the queue again through getService().getQueue().get(i) rather
            // than holding one Song reference.
            this.setSongId(app.getService().getQueue().get(i).id);
            this.setTitle(app.getService().getQueue().get(i).title);
            this.setAlbum(app.getService().getQueue().get(i).album);
            this.setArtist(app.getService().getQueue().get(i).artist);
            this.setYear(app.getService().getQueue().get(i).year);
            this.setPath(app.getService().getQueue().get(i).path);
            this.setAlbumArtUri(String.valueOf(MusicUtils.getAlbumArtUri(app.getService().getQueue().get(i).albumId)));

            // Load the cover image synchronously through the image loader
            Bitmap cover = ImageLoader.getInstance().loadImageSync(getAlbumArtUri());

            // A null result, such as a failed load, falls back to the bundled song_image_item
            // drawable.
            if (cover != null) {
                setCover(cover);
            } else {
                setCover(BitmapFactory.decodeResource(context.getResources(), R.drawable.song_image_item));
            }

            // Take the color from the cover's palette, falling back to the primary dark color
            if (cover != null) {
                // getDominantColor returns colorPrimaryDark only when the generated palette has no
                // dominant swatch; the placeholder drawable is never sampled.
                setColor(Palette.from(cover).generate().getDominantColor(ContextCompat.getColor(context, R.color.colorPrimaryDark)));
            } else {
                setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            }
        }
    }
}
