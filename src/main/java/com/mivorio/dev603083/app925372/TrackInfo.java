package com.mivorio.dev603083.app925372;

import android.media.MediaMetadataRetriever;

/** The tags of a file, remote file or asset; a tag the source lacks is null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** The tags of the source the retriever was given. */
    static TrackInfo of(MediaMetadataRetriever retriever) {
        // Only these four tags are read. extractMetadata gives null for a tag the source lacks, so
        // any of the fields may be null.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
