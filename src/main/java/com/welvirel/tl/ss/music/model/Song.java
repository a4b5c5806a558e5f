/*
 * Mutable record for one track with its album and artist names and ids, file path, track number
 * and length. It is Serializable so lists of it can travel inside AddOptionData.
 */
package com.welvirel.tl.ss.music.model;

import java.io.Serializable;

public class Song implements Serializable {

    public long id;
    public String title;
    public String album;
    public long albumId;
    public String artist;
    public long artistId;
    public String path;
    public int trackNumber;
    // milliseconds
    public long duration;
    /**
     * Not set by the constructor, so it stays 0 until assigned.
     */
    public long year;

    public Song(long id, String title, String album, long albumId, String artist, long artistId,
                String path, int trackNumber, long duration) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.albumId = albumId;
        this.artist = artist;
        this.artistId = artistId;
        this.path = path;
        this.trackNumber = trackNumber;
        this.duration = duration;
    }
}
