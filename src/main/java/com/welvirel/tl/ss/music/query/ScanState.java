/*
 * Holds the track, playlist, genre, album and artist counts plus a scanning flag, read and written
 * through plain getters and setters without checks or synchronization.
 */
package com.welvirel.tl.ss.music.query;

public class ScanState {
    /**
     * Each count stays 0 until its setter is called.
     */
    private int trackCount;
    private int playlistCount;
    private int genreCount;
    private int albumCount;
    private int artistCount;
    /**
     * Starts false, and only setScanning changes it.
     */
    private boolean scanning = false;

    public int getTrackCount() {
        return trackCount;
    }

    public int getArtistCount()
    {
        return artistCount;
    }

    public int getPlaylistCount(){
        return playlistCount;
    }

    public int getGenreCount(){
        return genreCount;
    }

    public int getAlbumCount(){
        return albumCount;
    }

    public boolean isScanning(){ return scanning; }

    public void setScanning(boolean scanning){
        this.scanning = scanning;
    }

    public void setReady(boolean ready) {
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }
    public void setArtistCount(int artistCount)
    {
        this.artistCount = artistCount;
    }
    public void setPlaylistCount(int playlistCount)
    {
        this.playlistCount = playlistCount;
    }
    public void setGenreCount(int genreCount)
    {
        this.genreCount = genreCount;
    }
    public void setAlbumCount(int albumCount)
    {
        this.albumCount = albumCount;
    }
}
