/*
 * Plain holder for one favourite tile; PlaylistManager saves each field to the column of the same
 * name, keyed by source plus value.
 */
package com.welvirel.tl.ss.main.favorite;

/**
 * A saved album, artist or genre tile on the Favourites grid. value is the item's id as text and
 * source tells which screen opens it.
 */
public class HomeItem {

    public String type;
    public String value;
    public String source;
    public String imageUri;
    public String title;
    public String subtitle;
    public String artist;
}
