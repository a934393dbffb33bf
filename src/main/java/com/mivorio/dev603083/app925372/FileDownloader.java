/*
 * Runs downloads one request at a time on the IntentService worker thread, reading source URI,
 * target path and options from intent extras and reporting each stage as a local broadcast.
 * onHandleIntent checks the extras, then downloadFile resolves the target file, holds a Wi-Fi lock
 * and hands the transfer to Downloader.download with a ProgressReporter. The outcome becomes a
 * downloaded, cancelled or error broadcast. Cancel requests arrive in onStartCommand on the main
 * thread and set the volatile cancelled flags shared with the worker. Each broadcast carries the
 * extras of the request it answers, so receivers can match it.
 */
package com.mivorio.dev603083.app925372;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Start action that cancels a matching running download instead of starting one.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev603083.app925372.FileDownloader.action.CANCEL";

    /**
     * Actions of the local broadcasts for each download stage; each carries the request's extras
     * plus the fields set by its broadcast method.
     */
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev603083.app925372.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.mivorio.dev603083.app925372.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev603083.app925372.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "com.mivorio.dev603083.app925372.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.mivorio.dev603083.app925372.FileDownloader.broadcast.ERROR";

    /**
     * The timestamp identifies a request so a cancel can tell whether it applies to the download
     * now running.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev603083.app925372.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev603083.app925372.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev603083.app925372.extra.TIMESTAMP";

    /**
     * Sent only in PROGRESS broadcasts.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev603083.app925372.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev603083.app925372.extra.TOTAL_BYTES";

    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev603083.app925372.extra.ERROR_MESSAGE";

    /**
     * Overwrite defaults to true when absent; the accept header and unacceptable MIME types go
     * straight to Downloader.download.
     */
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev603083.app925372.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev603083.app925372.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev603083.app925372.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * State of the running download, written on the worker thread and read by onStartCommand on
     * the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after the download returns to choose
     * the cancelled broadcast over the downloaded one.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Turns Downloader's byte counts into progress broadcasts and holds its own cancel flag, which
     * onStartCommand and onDestroy set alongside the service's flag.
     */
    private final class ProgressReporter implements Downloader.DownloadListener {
        private volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Zero until setTotalBytes is called.
         */
        private long totalBytes;

        @Override
        public final int getUpdateThreshold() {
            // Five percent of the total, but at least 2 MiB: a 100 MiB file gives 0.05 × 104857600
            // = 5242880, while a 10 MiB file gives 524288, so the 2097152 floor wins; with the
            // total still 0 the floor applies.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }


        @Override
        public final boolean onProgress(long sofar) {
            // Broadcasting stops once cancelled; the returned flag reports the cancellation back
            // to Downloader.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(this.fromUri, sofar, totalBytes, this.originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }
    }

    /**
     * Replaced for each download; volatile because cancellation sets its flag from the main
     * thread.
     */
    private volatile ProgressReporter progressCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service mid-download makes onHandleIntent report a cancellation rather
        // than a completed file.
        this.cancelled = true;
        if (progressCallback != null) {
            progressCallback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it has no download to run.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored on the instance so onStartCommand can match later cancel requests against this
        // download.
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Without a source and a target nothing is fetched; an error broadcast is sent instead.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File f = this.downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled download is reported as cancelled even when
        // downloadFile returned a file.
        if (cancelled) {
            this.broadcastCancelled(this.fromUri, intent);
            return;
        }
        // Null after an IOException, which downloadFile has already broadcast as an error.
        if (f != null) {
            this.broadcastDownloaded(fromUri, f.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toFile == null) {
            return null;
        }
        // When the target is a directory, a file name guessed from the URI is placed inside it.
        File f = new File(toFile);
        if (f.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
            }
            f = new File(f, fileName);
        }
        // An existing file is returned untouched, so the caller broadcasts it as downloaded
        // without fetching anything.
        if (!overwrite && f.exists()) {
            return f;
        }

        // The lock keeps Wi-Fi active during the transfer; being non-reference-counted, one
        // release frees it, and a failed acquire is only logged while the download goes on.
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignore) {
                    ignore.printStackTrace();
                }
            }
            String file = f.getAbsolutePath();
            this.broadcastDownloading(fromUri, file, originalIntent);
            // The reporter gets its own copy of the request intent for its progress broadcasts.
            this.progressCallback = new ProgressReporter(fromUri, new Intent(originalIntent));
            Downloader.download(fromUri, f, acceptHeader, unacceptableMimeTypes, this.progressCallback);
            return f;
        } catch (IOException e) {
            e.printStackTrace();
            this.broadcastError(fromUri, e.getMessage(), originalIntent);
        }
        finally {
            // Runs after success, after an IOException and after any other exception, so the lock
            // is never left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * The path sent is the resolved absolute file, which differs from the requested path when that
     * named a directory.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with the absolute path of the file written or kept.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message can be null, since an exception's getMessage may return null.
     */
    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread for every start before the intent is queued, so a cancel can reach a
     * download already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long taskTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel request older than the running download does not apply to it
                    boolean match = taskTimestamp == 0 || timestamp == 0 || taskTimestamp >= timestamp;
                    // A cancel without a URI stops whatever is running; one with a URI must be
                    // non-empty, equal the running fromUri and pass the timestamp check.
                    if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(this.fromUri) && match)) {
                        this.cancelled = true;
                        if (progressCallback != null) {
                            progressCallback.cancelled = true;
                        }
                        this.broadcastCancelled(this.fromUri, intent);
                        // stopSelf() without a start id ends the service even if other requests
                        // are still queued.
                        stopSelf();
                    }
                }
            }
        }
        // The base class queues every intent, cancel ones included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
