package com.mivorio.dev603083.app925372;

/** The figures and song title of a live Shoutcast stream, from its status page. */
public class StreamMetadata {
    /**
     * Its title is empty and every figure zero. The fields are public and mutable, so a change
     * made to this instance is seen by every caller.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    public int currentListeners;
    /** Non-zero when the stream is up. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private final String songTitle;

    StreamMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** The one shared "no data" instance; callers compare with it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
