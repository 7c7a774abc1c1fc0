/*
 * Holds one track's id, name, URL and lyrics in final fields set once by the constructor; being
 * Serializable lets a whole list of them travel as one Intent extra.
 */
package com.evvotia.mymusic.poprussia.russiamusic.simge;

import java.io.Serializable;

/**
 * One track of the list that PlayerService plays; it travels in the "SONGS" extra.
 */
public class ItemListTrack implements Serializable {

    private final String trackId;
    private final String trackName;
    /**
     * Either a web address or a stored file path; the tests register both this form and a copy
     * with spaces turned into %20.
     */
    private final String trackUrl;
    private final String trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
