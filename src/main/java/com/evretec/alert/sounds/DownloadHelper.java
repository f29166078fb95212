/*
 * Streams an HTTP or HTTPS response into a file, checking the status and Content-Type before any
 * byte is written. The Listener gets the total length first, then onProgress as bytes arrive, and
 * can stop the copy by returning true; the connection is disconnected however download ends.
 */
package com.evretec.alert.sounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP or HTTPS.
 */
final class DownloadHelper {
    interface Listener {
        /** Returns true when the download is cancelled. */
        boolean onProgress(long bytes);

        /** How many bytes to copy between two progress reports. */
        int bufferSize();

        void setTotalBytes(long totalBytes);
    }

    /**
     * Refuses an error status or an unacceptable Content-Type with an IOException. A failed or
     * cancelled download leaves no file behind.
     */
    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        // A URL that is not HTTP or HTTPS fails this cast with ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header must be set before it.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + url);
            }
            // getContentLength gives -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while (!cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // With a bufferSize of 65536 and full 8192-byte reads, reports fall at 65536,
                    // 131072 and so on.
                    if (bytes - reported >= listener.bufferSize()) {
                        reported = bytes;
                        cancelled = listener.onProgress(bytes);
                    }
                }
                // A last report for the bytes after the previous one, so the final onProgress sees
                // the whole count.
                if (!cancelled && reported < bytes) {
                    cancelled = listener.onProgress(bytes);
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            // A cancelled download returns normally; the caller knows of it only from its own
            // onProgress result.
            if (cancelled) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
