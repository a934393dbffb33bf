/*
 * Reads a track's metadata from an asset descriptor in doInBackground and hands the result to the
 * callback in onPostExecute; a source the retriever rejects gives the callback null.
 */
package com.mivorio.dev603083.app925372;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset: execute(afd). The task closes the descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the shared package file that the
            // descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.of(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or TrackInfo.of becomes a null result instead
            // of failing the task.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoLoaded(info);
    }
}
