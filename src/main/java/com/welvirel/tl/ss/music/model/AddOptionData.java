/*
 * Holds the caller's list by reference, not a copy, and is Serializable so it can travel in an
 * Intent extra.
 */
package com.welvirel.tl.ss.music.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The songs handed to the add-options screen in the "BOTTOM_ADD_DATA" extra.
 */
public class AddOptionData implements Serializable {

    private ArrayList<Song> songs;

    public AddOptionData(ArrayList<Song> songs) {
        this.songs = songs;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
