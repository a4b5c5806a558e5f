/*
 * Plain mutable record for one genre: id, name, art URI string and its album and song counts, all
 * filled in by the constructor.
 */
package com.welvirel.tl.ss.music.model;

public class Genre {

    public long id;
    public String name;
    public String artUri;
    public int albumCount;
    public int songCount;

    public Genre(long id, String name, String artUri, int albumCount, int songCount) {
        this.id = id;
        this.name = name;
        this.artUri = artUri;
        this.albumCount = albumCount;
        this.songCount = songCount;
    }
}
