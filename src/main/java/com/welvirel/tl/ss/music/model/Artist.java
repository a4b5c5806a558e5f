/*
 * Plain mutable record for one artist: id, name, artwork URI string and its track and album
 * counts, all set once by the constructor.
 */
package com.welvirel.tl.ss.music.model;

public class Artist {

    public long id;
    public String name;
    public String artworkUri;
    public int trackCount;
    public int albumCount;

    public Artist(long id, String name, String artworkUri, int trackCount, int albumCount) {
        this.id = id;
        this.name = name;
        this.artworkUri = artworkUri;
        this.trackCount = trackCount;
        this.albumCount = albumCount;
    }
}
