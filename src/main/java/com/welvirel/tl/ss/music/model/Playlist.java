/*
 * Plain record pairing a playlist id with its display name.
 */
package com.welvirel.tl.ss.music.model;

public class Playlist {

    public long id;
    public String name;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
