package com.mivorio.dev603083.app925372;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * One track's MediaPlayer for {@link AudioService}: opens the track (an asset under the
 * playlist's folder, a file, its offline copy or a web address) and prepares it in the background; the service
 * hears when it is prepared, completes or fails.
 */
final class AudioPlayer {

    /** What may be asked of a track beyond play and stop. */
    enum Action { PAUSE, SEEK_TO }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final boolean live;
    /**
     * Set by the prepared listener; until then the track can neither pause nor seek.
     */
    private boolean prepared;

    AudioPlayer(final AudioService service, Playlist playlist, AudioItem item) throws IOException {
        live = item.streamType.isLive();
        // Audio attributes must be set before preparing.
        mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        // Keeps the CPU awake while the track plays with the screen off; this needs the WAKE_LOCK
        // permission.
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                service.onPrepared(mp);
            }
        });
        // The service's listeners receive the MediaPlayer, not this wrapper.
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
        try {
            if (item.isAsset()) {
                // The descriptor may be closed once setDataSource returns. With folder "tracks"
                // and url "a.mp3", this opens "tracks/a.mp3".
                try (AssetFileDescriptor asset = service.getAssets().openFd(
                        playlist.folder == null ? item.url : playlist.folder + "/" + item.url)) {
                    mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                CacheItem cached = AudioCacheMap.sharedItem(item.url);
                // A track downloaded for offline use plays from its file.
                mediaPlayer.setDataSource(cached.available && new File(cached.path).exists() ? cached.path : item.url);
            }
        } catch (IOException e) {
            // The caller never gets a player that could not be opened, so it is released here.
            mediaPlayer.release();
            throw e;
        }
        // Preparation runs in the background; onPrepared then starts playback.
        mediaPlayer.prepareAsync();
    }

    /** A prepared track can pause and seek, unless it is a live stream. */
    boolean supports(Action action) {
        // The action is not consulted: pause and seek follow the same rule.
        return prepared && !live;
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }

    /** Milliseconds played. */
    int getPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /** Length in milliseconds, -1 for a live stream. */
    int getDuration() {
        // For a stream with no end, MediaPlayer's own duration is not used.
        return live ? -1 : mediaPlayer.getDuration();
    }

    void release() {
        mediaPlayer.release();
    }
}
