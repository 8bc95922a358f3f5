package com.mivorio.dev770802.app863016;

/** The tags of a track. */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
