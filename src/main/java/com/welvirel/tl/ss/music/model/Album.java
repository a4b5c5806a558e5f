/*
 * Plain mutable record for one album: id, name, artist name and album-art string, all set by the
 * constructor.
 */
package com.welvirel.tl.ss.music.model;

public class Album {

    public long id;
    public String name;
    public String artist;
    public String albumArt;

    public Album(long id, String name, String artist, String albumArt) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.albumArt = albumArt;
    }
}
