package com.mivorio.dev603083.app925372;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * An HTTP GET into a file, for FileDownloader.
 */
public final class Downloader {
    public interface DownloadListener {
        /** Bytes between two onProgress calls. */
        int getUpdateThreshold();

        /** Returns true to stop the download. */
        boolean onProgress(long soFar);

        /** The response's length, or -1 when the server does not give it. */
        void setTotalBytes(long total);
    }

    private Downloader() {
    }

    /**
     * Fetches fromUri into dest, sending acceptHeader. A response whose MIME type is one of
     * unacceptableMimeTypes (an error page, say) is refused, as is an HTTP error; both throw.
     * When the listener asks to stop, it returns with the file written so far.
     */
    public static void download(String fromUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // getContentType() sends the request, so the Accept header must be set before this
            // line.
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Drops parameters and case: "Text/HTML; charset=UTF-8" becomes "text/html", so
                // the set must hold lower-case types.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Refused " + mimeType + " from " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            // The input is opened first: an HTTP error status throws from getInputStream() before
            // dest is created or truncated.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                long soFar = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    soFar += n;
                    // With a threshold of 10000 and full 8192-byte reads, progress is reported at
                    // 16384, 32768, and so on; bytes after the last report are never reported.
                    if (soFar - reported >= listener.getUpdateThreshold()) {
                        reported = soFar;
                        // Stopping leaves the partial file in dest; the streams are still closed
                        // and the connection disconnected.
                        if (listener.onProgress(soFar))
                            return;
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
