package com.mivorio.dev603083.app925372;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file on the device or a remote file: execute(new String[]{url}). */
public class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    public FileTrackInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers takes web addresses as well as file paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.of(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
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
