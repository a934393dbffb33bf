package com.mivorio.dev603083.app925372;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a file on the device or a remote file: execute(url). */
public class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    public FileTrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses are read by the media server, file paths in this process.
            retriever.setDataSource(urls[0]);
            return TrackInfo.of(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The result is already settled, so a failure to release is ignored.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoLoaded(info);
    }
}
