package com.mivorio.dev603083.app925372;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the Shoutcast status page (7.html at the host and port of the live stream):
 * execute(streamUrl). On the main thread it calls back with the figures, or with
 * onError and then the empty metadata, so the screen still shows the basic info.
 */
public class LiveTrackInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /** Error code: the page at that address is not a status page. */
    public static final int NOT_A_STATUS_PAGE = -1;
    /** Error code: the page cannot be had (no connection, HTTP error). */
    public static final int UNREACHABLE = -3;

    public interface ResultCallback {
        void onTrackInfoLoaded(StreamMetadata metadata);

        /** url is the stream url the task was given, so that it is not fetched again. */
        void onError(String url, int code);
    }

    private final ResultCallback callback;
    private String url;
    private int errorCode;

    public LiveTrackInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        // Kept so that onPostExecute, on the main thread, can pass it to onError.
        url = urls[0];
        // Only the first 4096 chars are read; a longer page loses the end of the title, which is
        // the last field.
        char[] page = new char[4096];
        int length = 0;
        try {
            URL stream = new URL(url);
            // getPort() is -1 when the url names no port, and the new URL then uses the protocol's
            // default; the stream's path is dropped.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast answers clients that are not browsers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                int n;
                while (length < page.length && (n = reader.read(page, length, page.length - length)) >= 0) {
                    length += n;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed url also lands here, since MalformedURLException is an IOException.
            errorCode = UNREACHABLE;
            return null;
        }
        // current listeners, status, peak, max, unique listeners, bitrate, song title (which may
        // hold commas), possibly inside <html><body>
        String[] fields = new String(page, 0, length).replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            // A page with fewer than seven fields throws here; "5,1,9,50,4,128,A, B" gives the
            // title "A, B".
            StreamMetadata metadata = new StreamMetadata(fields[6]);
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = NOT_A_STATUS_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // errorCode was set on every path that returned null, so onError always runs before the
        // empty metadata is sent.
        if (metadata == null) {
            callback.onError(url, errorCode);
            metadata = StreamMetadata.empty();
        }
        callback.onTrackInfoLoaded(metadata);
    }
}
