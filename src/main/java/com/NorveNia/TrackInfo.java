package com.NorveNia;

/** A track's tags; a missing tag is null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    /**
     * Kept as the tag's text, not parsed into a number.
     */
    public String year;
}
